/*
 * Drives AudioCacheService under Robolectric through its bound API and through start intents. The
 * service downloads from an HttpServer on loopback that serves the same 20000 bytes for every
 * path. The recorder collects local broadcasts into received, and await polls that list through
 * until. On each round, until starts any services the app asked for and idles the main looper, so
 * posted work and broadcasts get delivered. The gate holds /slow/ responses after 1000 bytes,
 * which lets a test act while a download is in flight.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService as Android starts and binds it, and each service it starts as Android
 * would, against an HTTP server on loopback. Cache names differ between tests, as the registry
 * of cache maps is static.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix; actions are built from it, for example P + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.weltatec.djkopidangdutviraltiktokoffline.";
    /**
     * Prefix of every extra key, for example X + "FROM_URI".
     */
    private static final String X = P + "extra.";
    /**
     * Body of every response, compared byte for byte with the downloaded files.
     */
    private final byte[] song = new byte[20000];
    /** Paths under /slow/ send 1000 bytes, then the rest once the gate opens */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Broadcasts in the order they were delivered; await removes the one it returns, so the same
     * kind can be awaited twice in a row.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Accept header of the latest request; volatile because the server's handler thread writes it
     * and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Next start id; setUp uses 1, and every later startCommand, including those in
     * runStartedServices, takes the one after.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // The fixed seed gives the same content on every run.
        new Random(3).nextBytes(song);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only paths ending in .html get text/html, which refusedTypeEndsInErrorWithoutFile
            // relies on; everything else is served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares the full length, 20000, which the progress notification must show as its
            // maximum.
            exchange.sendResponseHeaders(200, song.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 1000);
                // Flushing the first 1000 bytes lets the client see them and broadcast PROGRESS
                // while a /slow/ response is still held.
                out.flush();
                if(path.startsWith("/slow/")) {
                    // Waits at most 10 seconds, and the result is ignored, so the rest is sent
                    // after the timeout even if the gate never opens.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(song, 1000, song.length - 1000);
            } catch(InterruptedException e) {
                // The handler may throw only IOException, so an interrupt during the wait is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Progress comes from FileDownloader and every other kind from AudioCache, so both
        // prefixes go into one filter.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for(String kind : "DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE DELETED SAVED LOADED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + kind);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created and started with the START action, as Android would do, before the service is
        // bound.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START")).create().startCommand(0, startId++);
        service = controller.get();
        // Binds by calling onBind directly and unwraps the LocalBinder to reach the API.
        api = (AudioCacheApi)((LocalBinder<?>)service.onBind(controller.getIntent())).getService();
    }

    @After
    public void tearDown() {
        // Opens the gate first, so any handler held on a /slow/ path returns before the server
        // stops.
        gate.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void start(String action, String extra, String value) {
        // Starts the service again with one string extra; for example, start("DELETE", "FROM_URI",
        // url) sends AudioCache.action.DELETE with extra.FROM_URI.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value)).startCommand(0, startId++);
    }

    /** Runs each service started so far as Android would */
    private void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so the loop ends only once every
        // start is handled, including starts made by the services it runs.
        while((intent = shadowOf(app).getNextStartedService()) != null) {
            // The component names the class to build; each start gets a new instance that is
            // created and started but never destroyed.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, startId++);
        }
    }

    private void until(Callable<Boolean> done) throws Exception {
        // Allows 1000 rounds of about 10 ms, roughly ten seconds, before failing; the check runs
        // first, so a condition that already holds costs no wait.
        for(int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 1000);
            // Services run before the looper idles, so broadcasts from a service just started are
            // delivered in the same round.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for a broadcast of the given kind and takes it off the list */
    private Intent await(String kind) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            for(Intent intent : received) {
                // Matches on the action's last segment, so "PROGRESS" finds
                // FileDownloader.broadcast.PROGRESS and "ERROR" finds AudioCache.broadcast.ERROR;
                // the earliest such broadcast wins.
                if(intent.getAction().endsWith("." + kind)) {
                    // Removing inside the loop works only because the lambda returns right after.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void downloadShowsProgressThenBroadcastsDownloadedAutoplaysAndAnswersAlreadyInCache() throws Exception {
        // A /slow/ path, so the download stops after 1000 bytes and the progress notification can
        // be read part-way through.
        String url = url("slow/song.mp3");
        api.selectCache("songs");
        // Its broadcast, test.AUTOPLAY, is looked for among the app's broadcasts once the download
        // ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay)).startCommand(0, startId++);
        await("PROGRESS");
        Notification progress = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        assertEquals(song.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification's text is the cache's file name for the URL.
        assertEquals(api.getFileNameFor(url), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        gate.countDown();
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // A second request for the same URL returns true and answers ALREADY_IN_CACHE with the
        // first download's path.
        assertTrue(api.download(url));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Once the download has ended, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsDownloadInFlightAndDropsItsFile() throws Exception {
        String url = url("slow/cancelled.mp3");
        api.download(url);
        await("PROGRESS");
        // Cleared so that the STATUS_CHANGE awaited below is one sent after the cancel.
        received.clear();
        api.cancelDownload(url);
        // Runs any services the cancel started while the response is still held.
        runStartedServices();
        gate.countDown();
        assertEquals("CANCELLED", await("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertFalse(api.hasCachedFile(url));
        // Neither the map nor the disk keeps the partial file.
        assertFalse(new File(api.getCachedFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFileAndFullMapDeletesFileOfDroppedEntry() throws Exception {
        String first = url("first.mp3");
        String second = url("second.mp3");
        // Plain paths, so both downloads run to the end without the gate.
        api.download(first);
        api.download(second);
        await("DOWNLOADED");
        await("DOWNLOADED");
        String firstPath = api.getCachedFilePath(first);
        String secondPath = api.getCachedFilePath(second);
        // From here on the shadow reports no active network, so the delete and the eviction below
        // run with the device offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start("DELETE", "FROM_URI", first);
        Intent deleted = await("DELETED");
        assertEquals(first, deleted.getStringExtra(X + "FROM_URI"));
        assertFalse(new File(firstPath).exists());
        assertFalse(api.hasCachedFile(first));
        assertTrue(new File(secondPath).exists());
        // Adds as many new keys as the default cache size; with the map full of them, the older
        // entry for second is dropped, and DELETED is broadcast with its URL and path.
        for(int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemProgress("key" + i, 0);
        }
        deleted = await("DELETED");
        assertEquals(second, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(secondPath, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(secondPath).exists());
        assertFalse(api.hasItem(second));
    }

    @Test
    public void looksUpItemsAndBroadcastsStatusChanges() throws Exception {
        String url = url("lookup.mp3");
        api.download(url);
        String path = await("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(api.hasItem(url));
        assertFalse(api.hasItem(url("unknown.mp3")));
        assertTrue(api.hasCachedFile(url));
        assertEquals(path, api.getCachedFilePath(url));
        // The file name is the last part of the cached path, and its folder is the service's cache
        // directory.
        assertEquals(new File(path).getName(), api.getFileNameFor(url));
        assertEquals(new File(path).getParent(), service.getCacheDirectory());
        assertEquals(CacheItemStatus.DOWNLOADED, api.getCacheItem(url).status);
        // Cleared so the first STATUS_CHANGE awaited comes from the calls below; it must be
        // QUEUED, so setItemProgress sends none.
        received.clear();
        api.setItemProgress(url, 7);
        assertEquals(7, api.getCacheItem(url).bytes);
        // updateItem sets both the byte count and the status, here 9 and QUEUED.
        api.updateItem(url, 9, CacheItemStatus.QUEUED);
        api.setItemStatus(url, CacheItemStatus.READY);
        // Marking the item not downloaded makes hasCachedFile false, while the item itself stays
        // in the map.
        api.setItemDownloaded(url, false);
        assertEquals(9, api.getCacheItem(url).bytes);
        assertFalse(api.hasCachedFile(url));
        // Status changes arrive in the order they were set, QUEUED then READY, each carrying the
        // key under extra.FILE.
        Intent change = await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        assertEquals(url, change.getStringExtra(X + "FILE"));
        assertEquals("READY", await("STATUS_CHANGE").getStringExtra(X + "STATUS"));
    }

    @Test
    public void savesAndLoadsCacheAndSelectingAnotherSavesTheOldAndLoadsTheNew() throws Exception {
        String key = url("saved.mp3");
        api.setItemProgress(url("before.mp3"), 2);
        // No file named saved exists yet, so selecting it broadcasts ERROR, and the items already
        // held stay in place.
        api.selectCache("saved");
        await("ERROR");
        assertTrue(api.hasItem(url("before.mp3")));
        api.updateItem(key, 4, CacheItemStatus.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "saved");
        assertEquals("saved", await("SAVED").getStringExtra(X + "FILENAME"));
        // Changed after the save; reading 6 back later shows that switching away saved the cache
        // again.
        api.setItemProgress(key, 6);
        // Switching away first saves the old cache and broadcasts SAVED for it, then fails to load
        // next, which has no file.
        api.selectCache("next");
        assertEquals("saved", await("SAVED").getStringExtra(X + "FILENAME"));
        await("ERROR");
        assertFalse(api.hasItem(key));
        // Dropping the registered map for saved makes the next select read it from its file, which
        // broadcasts LOADED.
        AudioCacheService.registerCacheMap("saved", null);
        api.selectCache("saved");
        assertEquals("saved", await("LOADED").getStringExtra(X + "FILENAME"));
        // 6 and not 4, because the copy written when switching away is the one read back.
        assertEquals(6, api.getCacheItem(key).bytes);
        assertEquals(CacheItemStatus.DOWNLOADED, api.getCacheItem(key).status);
    }

    @Test
    public void mergesAnotherCacheFileIntoCurrentAndDeletesIt() throws Exception {
        String kept = url("kept.mp3");
        String merged = url("merged.mp3");
        // Selecting other, which has no file yet, broadcasts ERROR; merged is then put into it.
        api.selectCache("other");
        await("ERROR");
        api.updateItem(merged, 5, CacheItemStatus.DOWNLOADED);
        // Switching away writes other to its file before current, which also has no file, is
        // selected.
        api.selectCache("current");
        await("SAVED");
        await("ERROR");
        api.setItemProgress(kept, 1);
        // Dropped from the registry, so the merge reads other from its file.
        AudioCacheService.registerCacheMap("other", null);
        // The merge broadcasts LOADED with the merged file's name, adds its item with 5 bytes, and
        // keeps the current cache's own item.
        api.mergeAndDelete("other");
        assertEquals("other", await("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(5, api.getCacheItem(merged).bytes);
        assertTrue(api.hasItem(kept));
        // Waits, up to the usual timeout, for the merged file to be removed.
        until(() -> !app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadEndingForAnotherCacheIsWrittenIntoThatCachesFile() throws Exception {
        String url = url("slow/elsewhere.mp3");
        api.selectCache("elsewhere");
        await("ERROR");
        api.download(url);
        await("PROGRESS");
        // Switching away mid-download saves elsewhere and selects selected, which has no file.
        api.selectCache("selected");
        await("SAVED");
        await("ERROR");
        // Dropped from the registry, so the later select reads elsewhere back from its file.
        AudioCacheService.registerCacheMap("elsewhere", null);
        gate.countDown();
        assertEquals(url, await("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The finished item is not put into the cache that is current when the download ends.
        assertFalse(api.hasItem(url));
        api.selectCache("elsewhere");
        await("LOADED");
        // The item was written into elsewhere's file, with the whole body on disk.
        assertTrue(api.hasCachedFile(url));
        assertArrayEquals(song, Files.readAllBytes(new File(api.getCachedFilePath(url)).toPath()));
    }

    @Test
    public void refusedTypeEndsInErrorWithoutFile() throws Exception {
        String url = url("page.html");
        api.download(url);
        // The error message names the refused content type; it also serves as the assertion's
        // failure text.
        String message = await("ERROR").getStringExtra(X + "ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItemStatus.ERROR, api.getCacheItem(url).status);
        assertFalse(api.hasCachedFile(url));
        assertFalse(new File(api.getCachedFilePath(url)).exists());
    }

    @Test
    public void missingCacheFileAnswersErrorAndIsNotMergedAgain() throws Exception {
        start("LOAD_CACHE", "FILENAME", "missing");
        await("ERROR");
        // Merging a file that is missing records this under the key notfound_gone in the service's
        // AudioCacheService preferences.
        api.mergeAndDelete("gone");
        SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // While it waits, until also drains the queue of started services.
        until(() -> prefs.getBoolean("notfound_gone", false));
        api.mergeAndDelete("gone");
        // The second merge of a file already recorded as missing starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
