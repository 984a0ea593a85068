/*
 * Keeps an in-memory map of cached audio downloads keyed by remote URL. Downloads, loads and saves
 * are handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater through
 * intents, and four inner receivers handle their local broadcasts. A download runs from
 * requestDownload through the downloader's DOWNLOADING, PROGRESS and DOWNLOADED (or CANCELLED or
 * ERROR) broadcasts; each one updates the current map and is re-sent as one of this service's own
 * AudioCache broadcasts. pendingUrls and activeDownloads count the work that keeps the service in
 * the foreground, and when the count reaches zero the current cache is saved and the notification
 * removed. currentMap and currentCacheName hold the selected cache, a static registry shares maps
 * by name, and comparing lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the API either through the LocalBinder returned by onBind or through start intents
 * handled in onStartCommand. Both paths end in the same AudioCacheApi methods, so a change behaves
 * the same whichever path made it.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates: in the
     * field initialiser, in switchCache and in onCreate.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Millisecond clock stamps. lastChangeTime moves on every status change and after a load.
     * lastSaveTime is set only when a save reports SAVED, and then to that save's start time. A
     * fresh instance has both at zero, so hasUnsavedChanges reports nothing to save until the
     * first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Counts the foreground downloads started by requestDownload. Each completion, cancel or error
     * for a pending key lowers it. When it reaches zero or below it is reset to 0, the cache is
     * saved and the foreground notification is dropped.
     */
    private int activeDownloads;
    /**
     * URLs currently downloading. The set is created on the first add and set back to null once it
     * empties, so null and empty both mean nothing is pending; isPending accepts the null case.
     */
    private Set<String> pendingUrls;

    /**
     * Empty until the first selectCache. While it is empty, saves started by finished downloads
     * stop at startSaver's name check, and selectCache merges the default map into the first named
     * cache.
     */
    private String currentCacheName = "";
    /**
     * A cache name waiting to load after the running save ends. Each saver result (SAVED,
     * CANCELLED or ERROR) starts its loader and clears it. startLoader, or a LOADED for the same
     * name, also clears it.
     */
    private String queuedFilename = "";

    /**
     * Handed to every map this service owns. A map calls it after trying to remove a file; success
     * becomes a DELETED broadcast, and failure becomes an ERROR broadcast with a localised message
     * that names the path.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String key, String savedPath, boolean success) {
            if(success) {
                broadcastDeleted(key, savedPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, savedPath));
            }
        }
    };

    /**
     * Default map created along with the instance. The initialiser does not attach
     * statusChangeListener; onCreate does that.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);

    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast with the same key and
     * status. When it is null the call is skipped.
     */
    private StatusListener listener;
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which turns
     * hasUnsavedChanges true, and then broadcasts STATUS_CHANGE with the enum name and the key.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.STATUS", status.name());
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast helper and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so registered maps outlive a single service instance and are shared by name with
     * anything that calls getCacheMap. It stays null until registerCacheMap first creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in flight. startSaver skips a second request for the same name.
     * AudioCacheSaverReceiver ignores results for any other name and clears this field once it
     * handles a result, so the name can be saved again. Starting a save under a different name
     * replaces the field, and results for the earlier name are then ignored.
     */
    private String savingFilename;
    /**
     * Name of the ordinary load in flight. startLoader skips a repeat of it, and the loader
     * receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act only when the name matches.
     */
    private String loadingFilename;

    /**
     * Package-level accessor for the size passed to every map created here.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Increments active downloads and starts foreground notification
     * @param notification Download notification
     */
    private void startForegroundNotification(Notification notification) {
        // Every call raises the count, but startForeground reuses one notification id. Many
        // downloads therefore share a single notification that is replaced rather than stacked.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // region CACHE MAP REGISTRY

    /**
     * Registers a cache map under the given name, or removes it if map is null
     * @param setName name of the cache map
     * @param map cache map to register
     */
    public static void registerCacheMap(String setName, AudioCacheMap map) {
        // Null or empty names are ignored. This also keeps null keys out of the ConcurrentHashMap,
        // which rejects them.
        if(setName == null || setName.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps == null) {
                return;
            }
        }
        // A null map removes the entry instead, because ConcurrentHashMap also rejects null
        // values. Registering an existing name again replaces its map.
        if(map != null) {
            cacheMaps.put(setName, map);
        } else {
            cacheMaps.remove(setName);
        }
    }

    /**
     * Retrieves a reference to a particular cache map
     * @param setName name of cache map to retrieve
     * @return AudioCache map associated with the given setName, or null if map not found
     */
    public static AudioCacheMap getCacheMap(String setName) {
        // Returns null for a bad name, before the first registration, or when nothing is
        // registered under the name.
        if(setName != null && setName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(setName);
        }
        return null;
    }

    /**
     * Marks a cache as not found in a shared preference so it won't be loaded from a file later for merging.
     */
    private static void markNotFound(Context context, String setName) {
        if(setName == null || setName.length() <= 0) {
            return;
        }
        // The flag is stored in the private "AudioCacheService" preferences under "notfound_" plus
        // the name, and mergeAndDelete skips any cache that has it. apply makes the flag visible
        // in this process at once but writes it to disk in the background.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putBoolean("notfound_" + setName, true);
                ed.apply();
            }
        }
    }

    // endregion

    private void startSaver(String setName, AudioCacheMap cache) {
        if(setName == null || setName.length() <= 0 || cache == null) {
            return;
        }
        // A save already running under this name causes the request to be dropped. lastSaveTime
        // then moves only when that earlier save reports SAVED.
        if(setName.equals(savingFilename)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name. The map itself is published in the static registry
        // under that name first.
        registerCacheMap(setName, cache);
        saverIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", setName);
        savingFilename = setName;
        // Stamped before the saver starts. On SAVED it becomes lastSaveTime, so status changes
        // made after this moment still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service. On Android 8 and later, the started service must call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }


    /**
     * If no map is registered under the name, a fresh map becomes current at once and is filled
     * asynchronously by the loader; when merging, it starts with the previous map's entries.
     * currentCacheName is always updated, whichever branch runs.
     */
    private void switchCache(String newCacheName, boolean forceSynchronousLoad) {
        AudioCacheMap cache = getCacheMap(newCacheName);
        if(cache == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
            currentMap.statusListener = this.statusChangeListener;
            // With forceSynchronousLoad, the new empty map first takes the entries of the previous
            // current map. Items known before the switch then survive while the loader reads the
            // file.
            if(forceSynchronousLoad && previousMap != null) {
                currentMap.mergeFrom(previousMap);
            }
            // Registered before the loader starts. When LOADED arrives for the current name,
            // switchCache runs again with forceSynchronousLoad and takes whatever map is
            // registered under this name at that time.
            registerCacheMap(newCacheName, currentMap);
            startLoader(newCacheName);
        } else {
            // A reused map gets this service's listeners, because it may have been registered
            // elsewhere with other listeners or none.
            cache.deleteListener = mapDeleteListener;
            cache.statusListener = statusChangeListener;
            // Merging a map into itself is skipped. With forceSynchronousLoad false, the previous
            // map's entries are not carried over and that map is simply replaced.
            if(forceSynchronousLoad && currentMap != null && cache != currentMap) {
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;
        }
        currentCacheName = newCacheName;
    }

    /**
     * Saves the current cache if it has unsaved changes
     */
    private void saveCurrentCache() {
        // No save starts when no status has changed since the last successful save. An empty
        // currentCacheName also stops the save, inside startSaver.
        if(!hasUnsavedChanges()) {
            return;
        }
        startSaver(currentCacheName, currentMap);
    }

    /**
     * Broadcasts via Intent that a file is already in the cache by its URL
     */
    private void broadcastAlreadyInCache(String fromUri, String savedLocalPath) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH", savedLocalPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return True if the cache has unsaved changes since the last save operation
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 1000, then a save started at 1200 that reports SAVED, makes
        // lastSaveTime 1200, so this returns false. A further change at 1300, made while that save
        // was running, makes it true again.
        return lastChangeTime > lastSaveTime;
    }

    // region NOTIFICATION

    /**
     * @return A NotificationCompat.Builder for the download progress notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so PROGRESS updates only replace the text and the bar. Its
        // "audio_cache" channel id matches the channel that onCreate creates on Android 8 and
        // later.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // endregion

    /**
     * Saves the current cache under the given name
     */
    private void saveCache(String toFilename) {
        startSaver(toFilename, currentMap);
    }

    /**
     * Keeps track of pending URLs for the foreground notification
     */
    private void addPendingUrl(String url) {
        if(pendingUrls == null) {
            // ArraySet stores each URL once. A key added both by requestDownload and by the
            // DOWNLOADING broadcast is therefore cleared by a single remove.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Starts the loader for the given cache file
     */
    final void startLoader(String newCachePath) {
        // Null names, empty names and the name already loading are ignored. The loader receiver
        // clears loadingFilename when that load ends.
        if(newCachePath == null || newCachePath.length() <= 0 || newCachePath.equals(loadingFilename)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", newCachePath);
        loadingFilename = newCachePath;
        // Loads use a plain startService, while saves are started as foreground services.
        startService(loaderIntent);
        // The queued name has now gone to the loader, so it must not start a second time after the
        // next save.
        if(newCachePath.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    // #region AudioCacheApi IMPLEMENTATION

    /**
     * Sets download progress for an item in the cache
     *
     * @param key          Remote URL of the download (key)
     * @param bytesCurrent Current number of bytes downloaded
     */
    @Override
    public void setItemProgress(String key, int bytesCurrent) {
        // This setter, updateItem, setItemStatus and setItemDownloaded all forward to the current
        // map and do nothing while it is null, as it is after onDestroy.
        if(currentMap != null) {
            currentMap.setProgress(key, bytesCurrent);
        }
    }

    /**
     * Updates progress and status for an item in the cache
     *
     * @param key          Remote URL of the download (key)
     * @param bytesCurrent Current number of bytes downloaded
     * @param status       New status for the download
     */
    @Override
    public void updateItem(String key, int bytesCurrent, CacheItemStatus status) {
        if(currentMap != null) {
            currentMap.updateItem(key, bytesCurrent, status);
        }
    }

    /**
     * Sets status for an item in the cache
     *
     * @param key    Remote URL of the download (key)
     * @param status New status for the download
     */
    @Override
    public void setItemStatus(String key, CacheItemStatus status) {
        if(currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Sent either from the DOWNLOADED branch or from the updater's SAVED result. For a given
     * download, updaterReports decides which of the two paths runs.
     */
    final void broadcastDownloaded(String fromUri, String savedLocalPath) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH", savedLocalPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets downloaded flag for an item in the cache
     *
     * @param key        Remote URL of the download (key)
     * @param downloaded True if file is downloaded to disk, false otherwise
     */
    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if(currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Starts downloading a file using the given cacheName key
     *
     * @param key            For tracking the download and storing to the cache
     * @param forceDownload  True to download even if the file is already cached
     * @param autoplay       True to send the autoplay intent once downloaded
     * @param autoplayIntent Intent to send once downloaded
     */
    @Override
    public boolean requestDownload(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true without starting anything, even with
        // forceDownload, so repeated requests cannot start a second downloader for the same URL.
        if(isPending(key)) {
            return true;
        }
        // Nothing is counted or changed before these checks pass, so a false result leaves no
        // foreground state behind.
        if(currentMap == null || key == null || key.length() <= 0) {
            return false;
        }
        // don't re-download the file if it's already been downloaded
        if(!forceDownload && currentMap.hasFile(key)) {
            // If the recorded file is gone from disk, the request falls through and downloads
            // again. Example: a key recorded at a path whose file was removed gives file.exists()
            // false, so the item is queued anew.
            String toPath = currentMap.getPath(key);
            File file = new File(toPath);
            if(file.exists()) {
                currentMap.setStatus(key, CacheItemStatus.READY);
                broadcastAlreadyInCache(key, toPath);
                return true;
            }
        }

        // Offline returns false before the foreground count rises, so no decrement is owed for
        // this request.
        boolean isConnected = NetworkUtils.isConnected();
        if(!isConnected) {
            return false;
        }

        // Foreground starts before the downloader and raises activeDownloads. The matching
        // decrement comes from a DOWNLOADED, CANCELLED or ERROR result for this key.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        // Mark the item as queued before launching FileDownloader
        currentMap.setStatus(key, CacheItemStatus.QUEUED);

        // Create the local file name to save to
        new File(currentMap.getDirectory()).mkdirs();
        // A file name is created and stored on the entry, then read back through getPath for
        // TO_PATH, so the downloader writes exactly where the map points.
        String filename = currentMap.createFileName(key);
        currentMap.setFilePath(key, filename);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", key);
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH", currentMap.getPath(key));
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY", autoplay);
        // Echoed back in the downloader's broadcasts. FileDownloaderReceiver compares it with
        // currentCacheName to tell whether a result belongs to the cache that is current when it
        // arrives, which can differ after selectCache.
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TIMESTAMP", System.currentTimeMillis());

        if(autoplayIntent != null) {
            downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // OVERWRITE is sent to the downloader as false whatever forceDownload is. forceDownload
        // only bypasses the already-cached check above.
        downloaderIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.OVERWRITE", false);

        // Reject HTML responses instead of the audio file
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloaderIntent);

        // Added after the downloader starts. isPending then blocks duplicate requests and marks
        // the key for the decrement in the result receivers.
        addPendingUrl(key);
        return true;
    }

    /**
     * @return Directory of the current cache, or an empty string if there is no current cache
     */
    public String getCacheDirectory() {
        if(currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts downloading a file using the given cacheName key
     *
     * @param key For tracking the download and storing to the cache
     */
    @Override
    public boolean download(String key) {
        // A plain download: no forced re-download and no autoplay.
        return requestDownload(key, false, false, null);
    }

    /**
     * Stops downloading a file using the given cacheName key
     *
     * @param key Remote URL of the download (key)
     */
    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a CANCEL intent. The map's status is not touched
        // here; the receiver sets CANCELLED when the downloader reports it.
        if(currentMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItemStatus status = currentMap.getStatus(key);
        if(status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", key);
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(intent);
        }
    }

    /**
     * Deletes a cached item if stored to local FS
     *
     * @param key For tracking the download and storing to the cache
     */
    @Override
    public boolean deleteCacheItem(String key) {
        // Returns false only when there is nothing recorded to delete. A true result does not mean
        // the file is already gone: when the file exists, deletion runs asynchronously and its
        // outcome arrives as DELETED or ERROR.
        if(currentMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if(!currentMap.hasFile(key)) {
            return false;
        }
        final String filePath = currentMap.getPath(key);
        // An empty recorded path counts as success and leaves the entry unchanged.
        if(filePath == null || filePath.length() <= 0) {
            return true;
        }
        File file = new File(filePath);
        if(!file.exists()) { // file is already gone, only reset the cache entry
            currentMap.setDownloaded(key, false);
            currentMap.setStatus(key, CacheItemStatus.READY);
            return true;
        }
        // On success the entry is reset to not downloaded and READY, so a later requestDownload
        // fetches the file again.
        FileDeleteTask.DeleteResultListener l = new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
                if(success) {
                    currentMap.setDownloaded(key, false);
                    currentMap.setStatus(key, CacheItemStatus.READY);
                    broadcastDeleted(key, filePath);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };
        new FileDeleteTask(l).execute(filePath);
        return true;
    }

    /**
     * Retrieves an item from the cache by key
     *
     * @param key key For tracking the download and storing to the cache
     * @return CacheItem instance if a record was found for given key; otherwise, an empty CacheItem (see CacheItem.getEmpty())
     */
    @Override
    public CacheItem getCacheItem(String key) {
        // Without a map, CacheItem.getEmpty() is returned rather than null.
        if(currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.getEmpty();
    }

    /**
     * @param key key For tracking the download and storing to the cache
     * @return True if the key exists in the cache; false otherwise
     */
    @Override
    public boolean hasItem(String key) {
        if(currentMap != null) {
            return currentMap.hasItem(key);
        }
        return false;
    }

    /**
     * @param key key For tracking the download and storing to the cache
     * @return True if a file has been downloaded to the local FS for the given key
     */
    @Override
    public boolean hasCachedFile(String key) {
        if(currentMap != null) {
            return currentMap.hasFile(key);
        }
        return false;
    }

    /**
     * Safely return an associated file path for the given key
     *
     * @param key key For tracking the download and storing to the cache
     * @return File path for local file access (mp3 or whatever), or an empty string if none exists
     */
    @Override
    public String getCachedFilePath(String key) {
        if(currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns the name part that the map computes for the key, or an empty string when there is no
     * map.
     */
    @Override
    public String getFileNameFor(String key) {
        if(currentMap != null) {
            return currentMap.getFileName(key);
        }
        return "";
    }

    /**
     * Triggers load for the given filename -- only if that file is not already loaded into the current cache.
     *
     * @param newCacheName Name of the cache to load into memory
     */
    @Override
    public void selectCache(String newCacheName) {
        // Selecting the current name does nothing. Example: with "A" current, selecting "B"
        // registers A and starts a save of A, even when nothing changed. B then becomes current,
        // reused from the registry if present, or otherwise as a fresh map that the loader fills.
        if(newCacheName.length() <= 0) {
            return;
        }
        if(currentMap != null) {
            if(newCacheName.equals(currentCacheName)) {
                return;
            }
            // With no named cache yet, the default map's entries are merged into the new cache and
            // nothing is saved, because there is no name to save under.
            if(currentCacheName == null || currentCacheName.length() <= 0) {
                switchCache(newCacheName, true);
                return;
            }
            registerCacheMap(currentCacheName, currentMap);
            saveCache(currentCacheName);
        }
        switchCache(newCacheName, false);
    }

    /**
     * Loads the given cache to merge it into the current one and delete it,
     * unless it is the current cache or was marked as not found
     *
     * @param cacheName Name of the cache to merge
     */
    @Override
    public void mergeAndDelete(String cacheName) {
        if(cacheName.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if(cacheName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheName, false);
            }
        }
        // A flagged name (see markNotFound) and the current cache itself are both skipped.
        if(notFound || cacheName.equals(currentCacheName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", cacheName);
        // The flag comes back on the loader's broadcasts. AudioCacheLoaderReceiver uses it to
        // choose the merge branch and to ignore merge-mode errors.
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // #endregion

    /**
     * Broadcasts that a cached file was deleted
     * @param key remote URL key
     * @param savedPath path of the deleted file
     */
    final void broadcastDeleted(String key, String savedPath) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", key);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH", savedPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and there is no ERROR_MESSAGE, so listeners cannot tie it to an
     * item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations. FILENAME is a cache name, not a URL.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URL or while no pending set exists.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    // #region OS LIFECYCLE

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a LocalBinder around this instance, so bound clients call the
        // AudioCacheApi methods directly on the service.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, instead of onBind, for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later the channel must exist before a notification using "audio_cache"
        // is shown. It is created with low importance, no badge, no lights, no vibration, and
        // hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // SDK 26
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel;
            channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally supplies a map. This branch covers a current map that is
        // null or is the shared EMPTY_MAP.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            // Create a default map if none exists
            currentMap = new AudioCacheMap(getDefaultCacheSize(), this.mapDeleteListener);
        }
        // From here on, status changes on the current map are stamped and broadcast.
        currentMap.statusListener = this.statusChangeListener;

        // FileDownloader message handler
        if(downloaderReceiver == null) {
            // Each receiver is registered once per instance; the null checks keep the same
            // receiver from being registered twice.
            IntentFilter fileDownloaderFilter = new IntentFilter("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        // File Saver message handler
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh instance has no save or load in flight, so both names start empty.
                savingFilename = "";
            }
        }

        // File Loader message handler
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // File Updater message handler
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result can reach the service while it is being
        // torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so this save cannot be skipped as a duplicate. Its
        // SAVED result is no longer received, though, and lastSaveTime stays unchanged.
        saveCurrentCache();
        if(currentMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall
        // back to currentCacheName when FILENAME is missing. DOWNLOAD and DELETE call the matching
        // API methods.
        String action = intent.getAction();
        if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.START")) {

        } else if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            // ONLY_IF_CHANGED skips the save when nothing has changed. Without it, a save starts
            // even if nothing changed, and an empty name is ignored in startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.ONLY_IF_CHANGED", false);
            if(onlyIfChanged && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
        } else if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            startLoader(filename);
        } else if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
            // The OVERWRITE extra of this intent becomes forceDownload. It is separate from the
            // OVERWRITE extra that requestDownload sends to the downloader.
            boolean forceDownload = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY_INTENT");
            requestDownload(key, forceDownload, autoplay, autoplayIntent);
        } else if(action.equals("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
            deleteCacheItem(key);
        }
        // Not sticky: if the process is killed, the service is not restarted to redeliver the
        // intent.
        return START_NOT_STICKY;
    }

    // #endregion

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Actions are checked one after another, and each branch ignores a missing FROM_URI. A
         * result is applied when it names the current cache or when the current map already holds
         * the key, so a result for another cache can still update an entry the current map shares.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(currentCacheName));

            if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
                if(key == null || key.length() <= 0) {
                    return;
                }
                // The key is also added to pendingUrls, which covers downloads this instance did
                // not start through requestDownload. The event is then re-sent as the service's
                // own DOWNLOADING.
                if(isCurrentCache || currentMap.hasItem(key)) {
                    String toUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItemStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH", toUri);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
                if(key == null || key.length() <= 0) {
                    return;
                }
                String toUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH");
                // For another cache, the updater started below autoplays and broadcasts.
                boolean updaterReports = !isCurrentCache && filename != null && !filename.isEmpty() && toUri != null && !toUri.isEmpty();
                if(isCurrentCache || currentMap.hasItem(key)) {
                    // It's in the local cache file
                    currentMap.setDownloaded(key, true);

                    // Signal download as complete
                    currentMap.setStatus(key, CacheItemStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY", false);
                    if(autoplay && !updaterReports) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                                // Pending intent was cancelled
                            }
                        }
                    }

                    // isCurrentCache counts as pending even when the key is not in pendingUrls, so
                    // the count is lowered for it too. The key is removed from pendingUrls either
                    // way.
                    boolean wasPending = isCurrentCache || isPending(key);
                    if(pendingUrls != null) {
                        pendingUrls.remove(key);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if(!updaterReports) {
                        broadcastDownloaded(key, toUri);
                    }
                    // Example: with two downloads running (count 2), the first DOWNLOADED brings
                    // the count to 1 and does nothing more. The second brings it to 0, which saves
                    // the cache if it changed and removes the notification.
                    if(wasPending) {
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();

                            // Leave foreground
                            stopForeground(true);
                        }
                    }
                }

                // The updater starts even when the current map lacked the key. When the current
                // map had the key, it was already removed from pendingUrls above, so the updater's
                // result only broadcasts and the count is lowered once.
                if(updaterReports) {
                    // Update the cache map the download belongs to
                    Intent updateIntent = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first;
                    // the three explicit extras that follow then overwrite their own keys.
                    if(intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.KEY", key);
                    updateIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.PATH", toUri);
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }

                return;
            }

            // PROGRESS only updates the notification; the map's stored progress is not changed
            // here.
            if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
                if(key == null || key.length() <= 0) {
                    return;
                }
                if(isCurrentCache || currentMap.hasItem(key)) {
                    long progress = intent.getLongExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TOTAL_BYTES", 0);
                    String toUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.TO_PATH");
                    String shortFilename = "";
                    if(toUri != null) {
                        // Example: "/data/x/song.mp3" has its last '/' at index 7; ++i makes 8,
                        // giving "song.mp3". A path with no '/' falls back to '\\', and a path
                        // with neither is shown whole.
                        int i = toUri.lastIndexOf('/');
                        if(i < 0) {
                            i = toUri.lastIndexOf('\\');
                        }
                        if(i >= 0) {
                            shortFilename = toUri.substring(++i);
                        } else {
                            shortFilename = toUri;
                        }
                    }
                    // The byte counts are cast to int for the bar, so they display correctly only
                    // up to Integer.MAX_VALUE. Using the same notification id as startForeground
                    // replaces the foreground notification.
                    Notification notification = getNotificationBuilder().setContentText(shortFilename).setProgress((int)totalBytes, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
                if(key == null || key.length() <= 0) {
                    return;
                }
                if(isCurrentCache || currentMap.hasItem(key)) {
                    currentMap.setStatus(key, CacheItemStatus.CANCELLED);

                    // Unlike the DOWNLOADED branch, here the key leaves pendingUrls only when it
                    // counted as pending.
                    boolean wasPending = isCurrentCache || isPending(key);
                    if(wasPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();

                            // Leave foreground
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FROM_URI");
                if(key == null || key.length() <= 0) {
                    return;
                }
                if(isCurrentCache || currentMap.hasItem(key)) {
                    currentMap.setStatus(key, CacheItemStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is passed on together with the key. Otherwise the
                    // generic error, which carries no key, is sent.
                    String errorMessage = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrentCache || isPending(key);
                    if(wasPending) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveCurrentCache();

                            // Leave foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each branch acts only when FILENAME equals savingFilename, clears it,
     * and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                if(filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // The time the save started is stamped. A status change recorded while it ran
                // therefore still counts as unsaved.
                lastSaveTime = saveStartTime;
                // SAVED is re-sent as the service's own SAVED broadcast with the same file name.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.AudioCache.broadcast.SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                // Cleared after the broadcast so the same name can be saved again. The queued load
                // starts only now, after the save has finished.
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                if(filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Cancelled or failed saves leave lastSaveTime unchanged, so the changes still
                // count as unsaved and the next trigger saves again.
                broadcastCancelled(filename);
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                if(filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if(queuedFilename != null && queuedFilename.length() > 0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. A LOADED without MERGE_AND_DELETE ends an ordinary load. A LOADED
     * with it merges that cache into the current one and removes its file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                // Inverted: merge is true when MERGE_AND_DELETE is absent, which means an ordinary
                // load. The merge-and-delete path is the !merge branch below.
                boolean merge = !intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE", false);
                if(merge && filename.equals(currentCacheName)) {
                    // switchCache takes whatever map is registered under this name, makes it
                    // current, and merges the previous current map into it if they differ.
                    // lastChangeTime is then stamped so the result counts as unsaved.
                    switchCache(filename, true);
                    if(filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                    return;
                }
                // An ordinary load of a cache no longer selected only ends that load.
                if(merge && filename.equals(loadingFilename)) {
                    loadingFilename = "";
                }
                // merge-and-delete load of another cache
                if(!merge && filename.length() > 0 && !filename.equals(currentCacheName)) {
                    // Acts only if a map is registered under the merged name; otherwise nothing
                    // happens.
                    AudioCacheMap map = getCacheMap(filename);
                    if(map != null) {
                        if(map != null) {
                            map.deleteListener = mapDeleteListener;
                            map.statusListener = statusChangeListener;
                            // Merge entries from the current map
                            if(map != currentMap && currentMap != null) {
                                // The current map's entries are merged into the loaded one. The
                                // loaded map then replaces it as current under currentCacheName,
                                // so the current cache ends up holding both sets of entries.
                                map.mergeFrom(currentMap);
                            }
                            currentMap = map;
                            registerCacheMap(currentCacheName, currentMap);
                        }
                        // getFileStreamPath resolves the name in the app's private files
                        // directory. The file is deleted asynchronously and the result is ignored.
                        File mergeFile = getFileStreamPath(filename);
                        String absPath = mergeFile.getAbsolutePath();
                        if(mergeFile.exists()) {
                            FileDeleteTask.DeleteResultListener l = new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    // Result is ignored
                                }
                            };
                            FileDeleteTask task = new FileDeleteTask(l);
                            task.execute(absPath);
                        }
                        // Don't load this cache for merging again
                        markNotFound(AudioCacheService.this, filename);
                        // The registry entry for the old name is dropped, because its map now
                        // serves the current cache.
                        if(filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        // Stamped so the merged current cache is saved on the next trigger.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                // CANCELLED applies only to the ordinary load in flight, and clears it.
                if(filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so that mergeAndDelete never requests it
                // again. No error is broadcast and loadingFilename is left alone.
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                // Report a missing cache file as an error
                broadcastError();
                loadingFilename = "";
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without a broadcast. Ordinary-load errors are
                // reported only for the load in flight.
                if(!merge) {
                    if(filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles updater results for downloads that belong to a cache other than the current one.
     * Each branch settles the pending count for the key if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.KEY");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String savedTo = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY", false);
                // When updaterReports was true, autoplay happens here rather than in
                // FileDownloaderReceiver.
                if(autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch(PendingIntent.CanceledException e) {
                            // Pending intent was cancelled
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only the pending case also lowers the
                // count and may save and leave the foreground.
                boolean wasPending = isPending(fromUri);
                if(wasPending) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, savedTo);

                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, savedTo);
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.KEY");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // A cancelled update only settles the count; no CANCELLED broadcast is sent.
                boolean wasPending = isPending(fromUri);
                if(wasPending) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.KEY");
                if(fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // An error likewise only settles the count; no ERROR broadcast is sent.
                boolean wasPending = isPending(fromUri);
                if(wasPending) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if(pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
