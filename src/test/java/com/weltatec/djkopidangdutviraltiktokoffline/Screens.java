/*
 * Drives a player screen activity in Robolectric tests against a local Last.fm-shaped server. The
 * shown caller first starts the server, writes its root into the app's shared preferences with
 * pointAt, and then builds the activity. It then drains started services with runServices, reads
 * status and rows, taps a row with choose, and finally inspects the latest dialog and toasts.
 * Every step reads the one Robolectric application of the current test, and the wait loops advance
 * its main looper by hand.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.LastFmStub;

/** Runs a player screen under Robolectric as Android would, against a Last.fm API root on loopback. */
final class Screens {
    private Screens() {
    }

    private static Application app() {
        // Preferences, started services and shown toasts are all read through this application, so
        // the helpers see one shared state per test.
        return RuntimeEnvironment.getApplication();
    }

    /** The Last.fm stand-in with the project's catalogue, on a free loopback port. */
    static HttpServer stub() throws IOException {
        // Port 0 lets the OS pick a free port, so callers must read the bound port back through
        // root(). The relative path resolves against the process working directory.
        return LastFmStub.start(Paths.get("stubs/catalogue.tsv"), 0);
    }

    static String root(HttpServer stub) {
        return "http://127.0.0.1:" + stub.getAddress().getPort() + "/2.0/";
    }

    /** An API root on a loopback port where nothing listens. */
    static String unreachableRoot() throws IOException {
        // Binding port 0 yields a free port, and try-with-resources closes the socket before the
        // URL is returned, so nothing is listening there when it is used.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/2.0/";
        }
    }

    /** Sets the app's API root setting. */
    static void pointAt(String root) {
        // commit() writes synchronously, unlike apply(), so the value is already stored when the
        // activity is built next. Mode 0 is MODE_PRIVATE.
        app().getSharedPreferences(LastFMWebService.SETTINGS, 0).edit().putString(LastFMWebService.API_ROOT, root).commit();
    }

    /** Polls, letting the main thread run, until the condition holds (10 s at most), then lets it run once more. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass. While it is false, the loop fails with "timed
        // out" once 10000 ms have passed, idles the main looper so posted results get delivered,
        // and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs whatever the step that satisfied the condition posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service the app starts, as Android runs an IntentService, until none is left; returns their actions. */
    static List<String> runServices() throws Exception {
        List<String> actions = new ArrayList<>();
        // Idling first lets posted work record its startService calls before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes intents in start order. Services that a running service
        // starts are queued behind it, so the loop ends only when none is left.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // An intent without a component throws NullPointerException here, and asSubclass
            // throws ClassCastException for a class that is not a Service.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Delivers the intent through onStartCommand with flags 0 and startId 1, then waits
            // until the service calls stopSelf.
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            // Keeps the text after the last dot, so "a.b.REFRESH" gives "REFRESH". An action with
            // no dot is kept whole, since -1 + 1 = 0.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private static RecyclerView list(PlayerScreen<?> screen) {
        // Relies on the list being the second child (index 1) of the view with id player. Any
        // other layout order makes the cast fail.
        return (RecyclerView) ((ViewGroup) screen.findViewById(R.id.player)).getChildAt(1);
    }

    static String status(PlayerScreen<?> screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /** The rows of the screen's list, each as its adapter shows it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<String> rows(PlayerScreen<?> screen) {
        RecyclerView list = list(screen);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of view type 0 is created and bound for every position, so rows that
            // are not laid out on screen are read too. Each itemView must be a TextView.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            rows.add(((TextView) row.itemView).getText().toString());
        }
        return rows;
    }

    /** Taps the track's row and waits for its lookup to end. */
    static void choose(PlayerScreen<?> screen, int position) throws InterruptedException {
        RecyclerView list = list(screen);
        // A holder exists only after a layout pass runs on the main looper, so the scroll is
        // followed by a wait.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Checked right after the click, before waiting: the lookup must already be running and
        // its dialog registered.
        assertTrue(screen.lookupRunning() && hasLookupDialog(screen));
        waitFor(() -> !screen.lookupRunning());
    }

    /** The text of dialog 2 if it shows, else null. */
    static String details() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly. Only the
        // latest dialog is checked, so a later dialog hides an earlier one.
        boolean shows = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        return shows ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    /**
     * Whether the screen still has its dialog 3. (Robolectric's removeDialog forgets the dialog
     * without dismissing it, as Android would.)
     */
    static boolean hasLookupDialog(PlayerScreen<?> screen) {
        return shadowOf(screen).getDialogById(PlayerScreen.DIALOG_LOOKUP) != null;
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            // The shadow's private field "text" is read reflectively, so a rename of that field in
            // Robolectric breaks this.
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
