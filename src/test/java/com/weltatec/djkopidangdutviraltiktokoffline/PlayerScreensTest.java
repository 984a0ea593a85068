/*
 * Starts the two player screens, S1446 and S1480, with Robolectric against a loopback HTTP server
 * from Screens.stub. It checks what the Screens helpers read back: list rows, status line, track
 * details, the lookup dialog and toasts. setUp clears both managers' static playlists and points
 * the screens at the server; tearDown ends every screen still listed and stops the server.
 * Screens.runServices runs the services a screen started and returns the actions they ran, which
 * is how the tests tell a plain load from a load followed by an expand.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The two player screens under Robolectric, against the Last.fm stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Expected rows, numbered from 1 and written as title – artist, in playlist order.
     */
    private static final List<String> ROWS = List.of("1. Kopi Pagi – Orkes Melati", "2. Goyang Malam – Orkes Melati",
            "3. Senja Dangdut – Biduan Kenanga");
    /** The playlist's track that the stand-in's catalogue leaves out. */
    private static final int UNKNOWN = 2;
    /**
     * Class tokens for the two screens, passed to the shared test bodies.
     */
    private static final Class<Audioplayer_1602831446_dc42d17fed> S1446 = Audioplayer_1602831446_dc42d17fed.class;
    private static final Class<Audioplayer_1602831480_a0cf53c339> S1480 = Audioplayer_1602831480_a0cf53c339.class;

    private HttpServer stub;
    /**
     * Every screen started and not yet ended; tearDown pauses, stops and destroys each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both static playlists outlive a test, so they are cleared to keep one test's playlist
        // out of the next.
        Audioplayer_1602831446_dc42d17fed_PlaylistManager.setPlaylist(null);
        Audioplayer_1602831480_a0cf53c339_PlaylistManager.setCurrentPlaylist(null);
        stub = Screens.stub();
        // Points the screens at this test's server; the unreachable case points them elsewhere
        // before it starts a screen.
        Screens.pointAt(Screens.root(stub));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        stub.stop(0);
    }

    /** Starts the screen; tearDown ends it. */
    private <S extends PlayerScreen<?>> ActivityController<S> start(Class<S> screen) {
        // setup() takes the activity through create, start and resume.
        ActivityController<S> started = Robolectric.buildActivity(screen).setup();
        screens.add(started);
        return started;
    }

    private <S extends PlayerScreen<?>> S started(Class<S> screen) throws Exception {
        S started = start(screen).get();
        // Runs the services the screen started, so its playlist is in place before a track is
        // chosen.
        Screens.runServices();
        return started;
    }

    /** The first start expands the playlist from the arrays and saves it, the next loads it from the file. */
    private void listsExpandedThenLoadedTracks(Class<? extends PlayerScreen<?>> screen, Runnable forgetPlaylist) throws Exception {
        ActivityController<? extends PlayerScreen<?>> first = start(screen);
        // With no playlist yet, the load finds nothing and an expand from the resource arrays
        // follows.
        assertEquals(List.of("LOAD", "EXPAND"), Screens.runServices());
        assertEquals(ROWS, Screens.rows(first.get()));
        assertEquals("Offline dangdut player: 3 tracks", Screens.status(first.get()));
        // The expanded playlist has been saved to the screen's playlist file.
        assertTrue(first.get().getFileStreamPath(first.get().playlistFile()).length() > 0);
        first.pause().stop().destroy();
        // Removed from the list so tearDown does not end it a second time.
        screens.remove(first);

        // Forgets the in-memory playlist, so the next start must read the file.
        forgetPlaylist.run();
        PlayerScreen<?> next = start(screen).get();
        // This time the load alone is enough.
        assertEquals(List.of("LOAD"), Screens.runServices());
        assertEquals(ROWS, Screens.rows(next));
    }

    @Test
    public void screen1446ListsExpandedThenLoadedTracks() throws Exception {
        listsExpandedThenLoadedTracks(S1446, () -> Audioplayer_1602831446_dc42d17fed_PlaylistManager.setPlaylist(null));
    }

    @Test
    public void screen1480ListsExpandedThenLoadedTracks() throws Exception {
        listsExpandedThenLoadedTracks(S1480, () -> Audioplayer_1602831480_a0cf53c339_PlaylistManager.setCurrentPlaylist(null));
    }

    @Test
    public void screen1446ShowsTrackWithItsArtistsInfo() throws Exception {
        PlayerScreen<?> screen = started(S1446);
        // Row 0 is a track the server knows, with information about its artist.
        Screens.choose(screen, 0);
        assertEquals("Title: Kopi Pagi\nArtist: Orkes Melati\nArtist name: Orkes Melati\n"
                + "Summary: Orkes Melati plays dangdut for the morning coffee.\n"
                + "Image: https://images.example/orkes-melati.png", Screens.details());
        // The lookup dialog is gone once the answer is shown.
        assertFalse(Screens.hasLookupDialog(screen));
    }

    @Test
    public void screen1480ShowsTrackWithLookedUpTitleArtistAlbum() throws Exception {
        PlayerScreen<?> screen = started(S1480);
        Screens.choose(screen, 1);
        // S1480 shows the track's location along with the looked-up title, artist and album.
        assertEquals("Track: Goyang Malam\nLocation: tracks/track02.mp3\n"
                + "Title: Goyang Malam\nArtist: Orkes Melati\nAlbum: Warung Kopi", Screens.details());
        assertFalse(Screens.hasLookupDialog(screen));
    }

    @Test
    public void screen1446UnknownTrackShowsDetailsWithoutArtistInfoAndServiceMessage() throws Exception {
        PlayerScreen<?> screen = started(S1446);
        Screens.choose(screen, UNKNOWN);
        // S1446 still shows the playlist's title and artist, followed by the service's message
        // instead of artist information.
        assertEquals("Title: Senja Dangdut\nArtist: Biduan Kenanga\nTrack not found", Screens.details());
        assertFalse(Screens.hasLookupDialog(screen));
    }

    @Test
    public void screen1480UnknownTrackShowsDetailsWithoutLookupFieldsAndMessage() throws Exception {
        PlayerScreen<?> screen = started(S1480);
        Screens.choose(screen, UNKNOWN);
        // S1480 shows the track and its location, then the no-match message naming the title.
        assertEquals("Track: Senja Dangdut\nLocation: tracks/track03.mp3\nLast.fm knows no track \"Senja Dangdut\"",
                Screens.details());
        assertFalse(Screens.hasLookupDialog(screen));
    }

    /** No answer: dialog 3 gives way to the LookupFailedToast and the kept message; a track may be chosen again. */
    private void unreachableServiceEndsInToasts(Class<? extends PlayerScreen<?>> screen) throws Exception {
        // Set before the screen starts, so its first lookup already goes to the unreachable
        // address.
        Screens.pointAt(Screens.unreachableRoot());
        PlayerScreen<?> shown = started(screen);
        Screens.choose(shown, 0);
        // No details are shown when no answer came.
        assertNull(Screens.details());
        assertFalse(Screens.hasLookupDialog(shown));
        // The generic failure toast comes first, then the service's message with the connection
        // error.
        assertEquals(List.of("Unable to get track info", "Last.fm can't be reached (Connection refused)"), Screens.toasts());
    }

    @Test
    public void screen1446UnreachableServiceEndsInToasts() throws Exception {
        unreachableServiceEndsInToasts(S1446);
    }

    @Test
    public void screen1480UnreachableServiceEndsInToasts() throws Exception {
        unreachableServiceEndsInToasts(S1480);
    }
}
