/*
 * Runs playlist loading, expanding and saving as queued requests on one background worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so other components can poll
 * it through readStatus() and its helpers. Loading sets the shared current playlist. Expanding
 * reads four parallel string-array resources into a bigger playlist built from that current
 * playlist, and can then save it. A cancel request skips the queue and marks the active file or
 * expander as cancelled. The handlers check that flag after their work returns.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602831480_a0cf53c339_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name; getActionPrefix() exposes it so receivers can
     * match on it.
     */
    private static final String ACTION = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831480_a0cf53c339.PlaylistManager.";
    private static final String EXTRA = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.";
    private static final String FILENAME_EXTRA = EXTRA + "extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = EXTRA + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA + "extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA + "extra.MAX_AGE_MILLISECS";

    private static final String EXPAND_ACTION = ACTION + "action.EXPAND";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA + "extra.SAVE_AFTER_EXPANDING";
    private static final String SAVE_ACTION = ACTION + "action.SAVE";
    private static final String LOAD_ACTION = ACTION + "action.LOAD";

    private static final String ERROR_BROADCAST = ACTION + "broadcast.ERROR";
    private static final String STATUS_EXTRA = EXTRA + "extra.STATUS";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_ID_EXTRA = EXTRA + "extra.PLAYLIST_ID";
    private static final String CANCEL_ACTION = ACTION + "action.CANCEL";
    /**
     * Name of the preferences file that holds only the last status, under STATUS_KEY.
     */
    private static final String STATUS_SHARED_PREFS_ID = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831480_a0cf53c339.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread, hence volatile. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so a playlist loaded by one request is still there for a later expand or save
     * request, even after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * The file object of the load or save in progress; cancel paths set its state to CANCELLED
     * from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1602831480_a0cf53c339_PlaylistManager() {
        super("Audioplayer_1602831480_a0cf53c339_PlaylistManager");
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(STATUS_SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() that runs after setStatus()
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file state is left alone so a write in progress is not marked
        // cancelled; only a load, or a save outside SAVING status, is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day (24*60*60*1000 ms) when the caller did not pass a maximum
                // age.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // An empty or missing filename fails before any file is opened; the error
                // broadcast then carries ERROR_LOADING and no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =  loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a cancel that arrived during the load
                    // overrides whatever status loadPlaylist() set.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist() left behind:
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            // broadcast not loaded
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra(STATUS_EXTRA, this.status.name());
                            notLoadedBroadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcaster.sendBroadcast(notLoadedBroadcast);
                        } else {
                            if (playlist != null) {
                                // broadcast loaded
                                Intent loadedBroadcast = new Intent();
                                loadedBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that reacts
                                // by sending an expand or save request finds this playlist.
                                setCurrentPlaylist(playlist);
                                loadedBroadcast.putExtra(FILENAME_EXTRA,filename);
                                loadedBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcaster.sendBroadcast(loadedBroadcast);
                            }
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // Expanding needs a playlist from an earlier load or expand; without one it fails
                // at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist initialPlaylist = getCurrentPlaylist();
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = initialPlaylist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off, but a null filename does not;
                    // savePlaylist() then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist playlist;
                    // Catches a cancel that arrived before any expansion work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander keeps the id and title; creator, annotation, image and
                            // info are copied from the current playlist below.
                            this.playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (this.playlistExpander != null) {
                                // The four arrays are read from the resource ids passed in the
                                // intent, in the order files, titles, descriptions, track types,
                                // which is the order expand() takes them.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.creator = initialPlaylist.creator;
                                this.playlistExpander.annotation = initialPlaylist.annotation;
                                this.playlistExpander.image = initialPlaylist.image;
                                this.playlistExpander.info = initialPlaylist.info;
                                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel during expand() wins over its result, even when a playlist was
                    // built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before it becomes
                            // current and before receivers are notified.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                // broadcast expanded
                                Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                expandedBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcaster.sendBroadcast(expandedBroadcast);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            // No save is tried after a failed expansion, so one failure gives one
                            // error broadcast.
                            saveAfterExpanding = false;
                        }
                        // Saving runs in this same request, right after the expanded broadcast;
                        // its status replaces EXPANDED.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist() reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled as soon as it arrives instead of after the intents queued before it
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            // Set before stopSelf(), so the worker sees the flag once it returns from the call
            // that was cancelled.
            cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent() does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before open(), so a slow open does not make the file look
                // older.
                long nowMillisecsUtcEpoch = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                if (!this.playlistFile.isCancelled()
                    && !this.playlistFile.isFailed()) {
                    // Example: with maxAge 86400000 and a file written 3600000 ms ago, age is
                    // 3600000 and the playlist is read; written two days ago, or stamped in the
                    // future (age below 0), it is STALE and returns null.
                    long age = nowMillisecsUtcEpoch - this.playlistFile.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a playlist that was actually read reaches AudioService; a stale,
                        // failed or cancelled file returns null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename all fail the same way; the error broadcast
        // then has no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any file object left from a load, so a later cancel reaches this save.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only after save() returned without throwing and
                    // the status is SAVED.
                    broadcastSaved(filename);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the status in force when called, so callers set the error status first; the filename
     * and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast error
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR_BROADCAST);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            errorBroadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(errorBroadcast);
    }

    private void broadcastSaved(String filename) {
        // broadcast saved
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(savedBroadcast);
    }

    /**
     * Receivers can use this to filter on every action and broadcast this service uses.
     */
    public static String getActionPrefix() {
        return ACTION;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The component is named explicitly, so the intent reaches only this service.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1602831480_a0cf53c339_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // A value <= 0 disables the file age check.
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, without a
     * reference to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_SHARED_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf() throws if the stored text is not the name of a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and also as saving in isSaving(), so both return true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Not synchronized; the worker thread writes it here and other threads read it through
     * getCurrentPlaylist().
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
