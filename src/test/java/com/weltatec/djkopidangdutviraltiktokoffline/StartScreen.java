/*
 * Prints one run of a player screen for manual inspection rather than asserting outcomes. It uses
 * a server given by api.root or starts a local one, points the app at it, and builds the chosen
 * screen. It then drains services, prints status and rows, chooses one track, and prints the
 * resulting dialog text and toasts.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a player screen under Robolectric against the Last.fm stand-in, chooses a track and prints
 * what the screen shows (README.md: "Start a screen"). Not part of the test suite:
 * mvn -B -q test -Dtest=StartScreen -Dscreen=1446|1480 [-Dtrack=N] [-Dapi.root=URL of a running stand-in]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        String root = System.getProperty("api.root");
        // A local server is started only when no api.root is given, and the finally block stops
        // only that one, with no delay.
        HttpServer stub = root == null ? Screens.stub() : null;
        try {
            Screens.pointAt(root = root != null ? root : Screens.root(stub));
            // Any screen value other than "1480", including none, selects the 1446 screen.
            Class<? extends PlayerScreen<?>> screen = "1480".equals(System.getProperty("screen"))
                    ? Audioplayer_1602831480_a0cf53c339.class : Audioplayer_1602831446_dc42d17fed.class;
            ActivityController<? extends PlayerScreen<?>> controller = Robolectric.buildActivity(screen).setup();
            PlayerScreen<?> shown = controller.get();
            System.out.println(screen.getSimpleName() + ", Last.fm API root " + root);
            System.out.println("playlist manager ran: " + Screens.runServices());
            System.out.println(Screens.status(shown));
            for (String row : Screens.rows(shown)) System.out.println("  " + row);
            // The track property counts from 1 and defaults to 1, while choose takes a 0-based
            // position, hence track - 1.
            int track = Integer.getInteger("track", 1);
            System.out.println("chosen: track " + track);
            Screens.choose(shown, track - 1);
            String details = Screens.details();
            if (details != null) System.out.println("dialog 2:\n  " + details.replace("\n", "\n  "));
            for (String toast : Screens.toasts()) System.out.println("toast: " + toast);
            // Runs the activity through its remaining lifecycle before the finally block stops the
            // server.
            controller.pause().stop().destroy();
        } finally {
            if (stub != null) stub.stop(0);
        }
    }
}
