/*
 * Runs each of the three playlist managers as a real service instance through the same scenarios.
 * These are: expand from the resource arrays and save, load back, missing, broken and stale files,
 * saving with and without a playlist or file name, cancelling, and reading status from another
 * context. Manager holds what differs between the three, so one test body serves all of them.
 * setUp registers one receiver per manager, all adding to the shared broadcasts list. run starts
 * intents on one instance and waits until the expected number of broadcasts has arrived.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, each run as Android runs an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PKG = "com.weltatec.djkopidangdutviraltiktokoffline.";
    /**
     * Extra keys share one prefix across all three managers, while actions and broadcasts carry
     * the manager's name.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /** What differs between the three managers: their names and their static helpers. */
    private static final class Manager {
        final Class<? extends Service> cls;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        /**
         * Reads the stored status through whatever context it is given.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> cls, String name, BiFunction<Context, String, Intent> loadIntent,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
            this.cls = cls;
            // For example, name Audioplayer_1602831446_dc42d17fed gives PKG +
            // "Audioplayer_1602831446_dc42d17fed.PlaylistManager.", which comes before "action."
            // and "broadcast." names.
            this.prefix = PKG + name + ".PlaylistManager.";
            this.loadIntent = loadIntent;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
        }
    }

    private static final Manager M1308 = new Manager(Audioplayer_1602831308_c88853895d_PlaylistManager.class,
            "Audioplayer_1602831308_c88853895d", Audioplayer_1602831308_c88853895d_PlaylistManager::createLoadIntent,
            Audioplayer_1602831308_c88853895d_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1602831308_c88853895d_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1602831308_c88853895d_PlaylistManager::readStatus);
    /**
     * The 1446 manager's helpers have other names: newLoadIntent, setPlaylist, getPlaylist and
     * getStatus.
     */
    private static final Manager M1446 = new Manager(Audioplayer_1602831446_dc42d17fed_PlaylistManager.class,
            "Audioplayer_1602831446_dc42d17fed", Audioplayer_1602831446_dc42d17fed_PlaylistManager::newLoadIntent,
            Audioplayer_1602831446_dc42d17fed_PlaylistManager::setPlaylist,
            Audioplayer_1602831446_dc42d17fed_PlaylistManager::getPlaylist,
            Audioplayer_1602831446_dc42d17fed_PlaylistManager::getStatus);
    private static final Manager M1480 = new Manager(Audioplayer_1602831480_a0cf53c339_PlaylistManager.class,
            "Audioplayer_1602831480_a0cf53c339", Audioplayer_1602831480_a0cf53c339_PlaylistManager::createLoadIntent,
            Audioplayer_1602831480_a0cf53c339_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1602831480_a0cf53c339_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1602831480_a0cf53c339_PlaylistManager::readStatus);

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // After an expand or a load it must be the manager's current playlist, so each test starts
        // it at null.
        AudioService.playlist = null;
        for (Manager m : new Manager[] {M1308, M1446, M1480}) {
            m.setCurrent.accept(null);
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            // Every category of an intent must be in the filter, so broadcasts that carry the
            // default category need this to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // One receiver per manager, all feeding the same list, so run sees whichever manager
            // answers.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
    }

    private static Intent action(Manager m, String action) {
        // An explicit intent: the action plus the manager's class as component, with no data.
        return new Intent(m.prefix + "action." + action, null, RuntimeEnvironment.getApplication(), m.cls);
    }

    private static Intent expandIntent(Manager m, String filename) {
        // The descriptions array given is playlist_artists, and the round trip finds those values
        // as the track artists; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow
        // PLAYLIST_EXPANDED.
        return action(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_artists)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents on one service instance and waits for each to end in a broadcast. */
    private List<Intent> run(Manager m, int broadcastsExpected, Intent... intents) throws InterruptedException {
        // Cleared so only broadcasts caused by these intents are counted.
        broadcasts.clear();
        // One instance gets every intent in order, with start ids 1 to n, so a CANCEL sent first
        // is handled before the work that follows it.
        ServiceController<? extends Service> controller = Robolectric.buildService(m.cls, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Returns once at least that many broadcasts have arrived; the exact count below then
        // fails the test if more came in by that point.
        Screens.waitFor(() -> broadcasts.size() >= broadcastsExpected);
        assertEquals(broadcastsExpected, broadcasts.size());
        // A copy, so the next run's clear leaves the returned list intact.
        return new ArrayList<>(broadcasts);
    }

    private static String name(Intent broadcast) {
        String action = broadcast.getAction();
        // The last segment of the action; for example, ...broadcast.PLAYLIST_SAVED gives
        // PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static String status(Intent broadcast) {
        // The status comes as a string that matches a PlaylistStatus name, such as "NOT_FOUND".
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist basePlaylist() {
        // Every field is set, so the round trip shows that they survive the save and the load.
        Playlist base = new Playlist("base", "Base");
        base.creator = "creator";
        base.annotation = "annotation";
        base.info = "info";
        base.image = "image";
        return base;
    }

    /** Expands the base playlist from the arrays, saves it, and loads it back from the file. */
    private void loadExpandSaveRoundTrip(Manager m) throws Exception {
        // The expand fills this playlist's tracks from the arrays.
        m.setCurrent.accept(basePlaylist());
        List<Intent> expanded = run(m, 2, expandIntent(m, "list"));
        assertEquals("PLAYLIST_EXPANDED", name(expanded.get(0)));
        assertEquals("PLAYLIST_SAVED", name(expanded.get(1)));
        // After save-after-expand, the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // The expanded playlist is the same object AudioService holds.
        assertSame(m.current.get(), AudioService.playlist);

        // Forgotten, so the load must read the file named list.
        m.setCurrent.accept(null);
        Intent loaded = run(m, 1, m.loadIntent.apply(app, "list")).get(0);
        assertEquals("PLAYLIST_LOADED", name(loaded));
        // The broadcast carries the playlist's id.
        assertEquals("base", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = m.current.get();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Base", playlist.title);
        assertEquals("creator annotation info image",
                playlist.creator + " " + playlist.annotation + " " + playlist.info + " " + playlist.image);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // One track per title; the last track is checked field by field against the arrays at the
        // same index.
        assertEquals(titles.length, playlist.tracks.size());
        AudioItem last = playlist.tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_artists)[titles.length - 1], last.artist);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[titles.length - 1], last.location);
        // A successful load leaves the status at FRESH.
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
    }

    @Test
    public void manager1308LoadExpandSaveRoundTrip() throws Exception {
        loadExpandSaveRoundTrip(M1308);
    }

    @Test
    public void manager1446LoadExpandSaveRoundTrip() throws Exception {
        loadExpandSaveRoundTrip(M1446);
    }

    @Test
    public void manager1480LoadExpandSaveRoundTrip() throws Exception {
        loadExpandSaveRoundTrip(M1480);
    }

    @Test
    public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        // With no file named missing, the manager broadcasts not loaded with NOT_FOUND.
        Intent notFound = run(M1446, 1, M1446.loadIntent.apply(app, "missing")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", name(notFound));
        assertEquals("NOT_FOUND", status(notFound));

        // A file whose text is not a playlist.
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Unreadable content ends in ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(run(M1308, 1, M1308.loadIntent.apply(app, "broken")).get(0)));

        M1480.setCurrent.accept(basePlaylist());
        run(M1480, 1, action(M1480, "SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age given below, so the load
        // must treat it as stale.
        Thread.sleep(20);
        Intent stale = run(M1480, 1, action(M1480, "LOAD").putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", status(stale));
        // Neither the save nor the stale load leaves a playlist in AudioService.
        assertNull(AudioService.playlist);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrSaysErrorSaving() throws Exception {
        // With no current playlist, save answers ERROR with ERROR_SAVING.
        Intent noPlaylist = run(M1308, 1, action(M1308, "SAVE").putExtra(EXTRA + "FILENAME", "a")).get(0);
        assertEquals("ERROR", name(noPlaylist));
        assertEquals("ERROR_SAVING", status(noPlaylist));

        M1308.setCurrent.accept(basePlaylist());
        // With a playlist but no FILENAME extra, save fails as well.
        assertEquals("ERROR_SAVING", status(run(M1308, 1, action(M1308, "SAVE")).get(0)));
        Intent saved = run(M1308, 1, action(M1308, "SAVE").putExtra(EXTRA + "FILENAME", "a")).get(0);
        assertEquals("PLAYLIST_SAVED", name(saved));
        // The saved broadcast names the file, which now has content.
        assertEquals("a", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("a").length() > 0);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        M1446.setCurrent.accept(basePlaylist());
        // A saved file exists, so only the cancel can stop the load below.
        run(M1446, 1, action(M1446, "SAVE").putExtra(EXTRA + "FILENAME", "list"));

        // CANCEL, then LOAD, on one instance: the load ends in ERROR with CANCELLED_LOADING.
        Intent load = run(M1446, 1, action(M1446, "CANCEL"), M1446.loadIntent.apply(app, "list")).get(0);
        assertEquals("ERROR", name(load));
        assertEquals("CANCELLED_LOADING", status(load));

        M1480.setCurrent.accept(basePlaylist());
        // Expanding behaves the same way: the stored status is CANCELLED_EXPANDING, the broadcast
        // still names the playlist, and no track is added.
        Intent expand = run(M1480, 1, action(M1480, "CANCEL"), expandIntent(M1480, "list")).get(0);
        assertEquals("CANCELLED_EXPANDING", status(expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, M1480.status.apply(app));
        assertEquals("base", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, M1480.current.get().tracks.size());
    }

    @Test
    public void statusIsReadFromAnotherContext() throws Exception {
        // A separate context; the status is kept in shared preferences named after the prefix
        // without its final dot, under key STATUS, so any context of the app can read it.
        ContextWrapper other = new ContextWrapper(app);
        // Nothing has run yet for the 1480 manager.
        assertEquals(PlaylistStatus.UNKNOWN, M1480.status.apply(other));
        // With no current playlist set, the expand ends in ERROR_EXPANDING.
        run(M1480, 1, expandIntent(M1480, "list"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, M1480.status.apply(other));
        // isExpanding is false once the expand has ended.
        assertFalse(Audioplayer_1602831480_a0cf53c339_PlaylistManager.isExpanding(other));

        // While expanding, the managers count as loading and as saving too.
        app.getSharedPreferences(PKG + "Audioplayer_1602831446_dc42d17fed.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // With EXPANDING written straight into the 1446 manager's preferences, all three checks
        // hold.
        assertTrue(Audioplayer_1602831446_dc42d17fed_PlaylistManager.isExpanding(other));
        assertTrue(Audioplayer_1602831446_dc42d17fed_PlaylistManager.isLoading(other));
        assertTrue(Audioplayer_1602831446_dc42d17fed_PlaylistManager.isSaving(other));
    }
}
