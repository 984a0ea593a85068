/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * through in-process broadcasts. A job starts from an intent whose action picks the branch in
 * onHandleIntent. Each branch records its progress in a shared-preferences STATUS entry through
 * setStatus. Other code reads that entry through getStatus and its wrappers. The static current
 * playlist links the jobs: LOAD and EXPAND replace it on success, while EXPAND and SAVE work from
 * it. A CANCEL intent is acted on at once in onStartCommand, which flags the running loader or
 * expander rather than waiting in the queue.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, its onHandleIntent runs on one worker thread and handles one intent at a
 * time, while onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1602831446_dc42d17fed_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them from the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent. Both the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance. It is the playlist that getPlaylist returns
     * and that EXPAND and SAVE act on.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1602831446_dc42d17fed_PlaylistManager() {
        super("Audioplayer_1602831446_dc42d17fed_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist accept the stored
     * file however old it is.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.LOAD", null, context, Audioplayer_1602831446_dc42d17fed_PlaylistManager.class);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The returned prefix begins every action and broadcast name used here, but not the extra
     * keys, which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.";
    }

    /**
     * Reads the status last written by setStatus, falling back to UNKNOWN if the preferences are
     * missing or hold no STATUS key yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expansion
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE jobs will use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file opened cleanly and passed the age check. Every null
     * result except cancellation leaves a status that explains it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        long startTime;
        Playlist playlist;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                startTime = System.currentTimeMillis();
                this.playlistFile.open(this, fileName);
                // A cancelled read returns null without setting a status, so LOADING stays
                // stored and onHandleIntent decides what to report. A failed read is ERROR_LOADING.
                if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                    playlist = null;
                    if (this.playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is measured from the time the read started. For example, a start at
                    // 10,000 and a file timestamp of 4,000 give an age of 6,000; with a maxAge of
                    // 5,000 the file is STALE, but with a maxAge of 0 it is read.
                    long age = startTime - this.playlistFile.timestamp;
                    // A positive maximum age rejects files older than it or dated in the future
                    if (maxAge <= 0 || (0 <= age && age <= maxAge)) {
                        // The status becomes FRESH and the audio service is told of the new
                        // playlist before onHandleIntent broadcasts the result.
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of it; in the other order, a missing file would be reported as
                // ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Writes the given playlist to the named file and broadcasts PLAYLIST_SAVED, or ERROR_SAVING
     * with the file name when the input is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The file object is kept in the field so that onDestroy and onStartCommand can see it
        // while the write is in progress.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The broadcast carries the current status as its reason, so callers must call setStatus
     * before this method. File name and playlist id are added only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory copy for this service's broadcasts and the stored copy for callers that
     * use getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", this.status);
    }

    /**
     * commit writes the value at once, so a getStatus call made right after sees the new status.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && (edit = sharedPreferences.edit()) != null) {
            edit.putString(key, playlistStatus.name());
            edit.commit();
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, because every broadcast method uses it; local
        // broadcasts reach only receivers inside this app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an open file as cancelled only if it is still loading or saving and the status is
        // not SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isLoading() && !this.playlistFile.isSaving()))) {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // A pending or running expansion is cancelled so it does not carry on after the service is
        // destroyed.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. LOAD reads a file, EXPAND builds a larger playlist from
     * string-array resources, and SAVE writes the current playlist. Each outcome ends in one
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        Playlist result;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any check, so callers see isLoading as true from the
                // start of the job.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME");
                // The default applies only when the intent has no max-age extra: 1440 minutes ×
                // 60,000 ms = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1440 * 60000);
                // A missing or empty file name fails at once with ERROR_LOADING, before any file
                // is opened.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                result = loadPlaylist(fileName, maxAge);
                // A cancellation takes precedence over any result, so a playlist that was read but
                // then cancelled is not published.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (result != null) {
                    if (result != null) {
                        intent = new Intent();
                        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getPlaylist see the new one.
                        currentPlaylist = result;
                        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME", fileName);
                        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    intent = new Intent();
                    intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.STATUS", this.status.name());
                    intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(intent);
                }
            } else if ("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING also makes isLoading and isSaving return true while the job runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion so the error broadcasts below can name the
                // source playlist.
                String playlistId = playlist.id;
                // Each id must name a string-array resource. The four arrays are passed to expand
                // in the order files, titles, descriptions and track types.
                int filesResourceId = intent.getIntExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME");
                // A null file name still allows the save when the flag is set, and savePlaylist
                // then reports ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancel that came before expansion started ends the job here with
                // CANCELLED_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.playlistExpander == null) {
                            result = null;
                        } else {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The expanded playlist takes creator, annotation, info and image from
                            // the current one.
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.creator = playlist.creator;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expander.image = playlist.image;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
                // A cancel during expansion is reported even if expand returned a playlist, and
                // the current playlist is then left unchanged.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told first. The static playlist is then replaced and
                    // PLAYLIST_EXPANDED is broadcast, all before any save starts.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        intent = new Intent();
                        intent.setAction("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = result;
                        intent.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        this.broadcastManager.sendBroadcast(intent);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.SAVE".equals(action)) {
                // The SAVE job always writes the static current playlist. If none is set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued. This lets a CANCEL
     * reach the job the worker thread is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831446_dc42d17fed.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag and the cancelled state are what the LOAD and EXPAND branches check after
            // their long steps.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
