/*
 * Runs each request as a service command on its own thread, streaming the HTTP body into a file
 * while posting local broadcasts. onStartCommand stores a fresh token per source URI in the shared
 * static map. The download loop keeps reading only while the map still holds its own token, so a
 * CANCEL that removes the entry stops the old loop at its next read, and so does a newer request
 * for the same URI that replaces the token. Each thread removes its entry when it ends, and the
 * service stops itself once the map is empty.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each on its own thread, and reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR. The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service
{
    private static final String EXTRA = "com.weltatec.djkopidangdutviraltiktokoffline.extra.";

    /** Downloads in flight by FROM_URI, each with its own token. CANCEL removes the entry. */
    private static final Map<String, Object> downloads = new ConcurrentHashMap<>();
    /**
     * This is the start id of the newest command. stopSelf(lastStartId) only stops the service if
     * no later command has arrived since, so a request that comes in while the last download is
     * finishing keeps the service running.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded for every command, cancels included, so stopIfIdle always passes the newest id.
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel only drops the map entry. The running thread notices at its next read and sends
        // CANCELLED itself.
        if("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            downloads.remove(fromUri);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // A new object per request, compared by identity. This lets each thread tell whether its
        // own request is still current, even when the same URI is requested again.
        final Object token = new Object();
        downloads.put(fromUri, token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent, fromUri, token);
                // Runs after the outcome broadcast, by which time this thread has already removed
                // its entry.
                stopIfIdle();
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Synchronized like onStartCommand, so lastStartId cannot change between the emptiness check
     * and stopSelf.
     */
    private synchronized void stopIfIdle() {
        if(downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * @return A broadcast of the given kind with all the request's extras
     */
    private static Intent result(Intent request, String kind) {
        // putExtras copies the request's extras onto the broadcast, so receivers get FROM_URI,
        // TO_PATH and any other extras back and can match the broadcast to their request. The
        // action is the broadcast prefix followed by the kind.
        return new Intent("com.weltatec.djkopidangdutviraltiktokoffline.FileDownloader.broadcast." + kind)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void download(Intent request, String fromUri, Object token) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL(fromUri).openConnection();
            // The connection gets 15 s to connect and 30 s between reads. Exceeding either throws
            // an IOException, which ends as an ERROR broadcast.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 is an error: for 404, 404 / 100 = 4, which is not 2.
            if(code / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, code));
            }
            // "text/html; charset=utf-8" is of type "text/html"
            String type = String.valueOf(conn.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the bare lowercase type is compared, so the entries in the list must be
            // lowercase and carry no parameters.
            if(unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            // getContentLength gives -1 when the size is unknown. Clamping it to 0 means receivers
            // see TOTAL_BYTES 0 in that case.
            long total = Math.max(conn.getContentLength(), 0);
            // Sent only after the status and type checks pass, so a refused download goes straight
            // to ERROR without DOWNLOADING.
            lbm.sendBroadcast(result(request, "DOWNLOADING"));
            // FileOutputStream creates or truncates the target. Both streams are closed before the
            // outcome is decided.
            try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int n;
                // A cancelled download stops at its next read
                while(downloads.get(fromUri) == token && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS broadcast every 250 ms. Because lastProgress
                    // starts at 0, the first chunk always reports. The final chunk may fall inside
                    // the gap, so completion is marked by DOWNLOADED, not by a last PROGRESS.
                    if(now - lastProgress >= 250) {
                        lastProgress = now;
                        lbm.sendBroadcast(result(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
        } catch(IOException e) {
            // Some IOExceptions carry no message, so the exception's own string is used instead.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
        // remove(key, value) succeeds only while the entry is still this thread's token. If CANCEL
        // removed the entry or a newer request replaced it, this run counts as cancelled. A cancel
        // takes precedence over an error, and either one deletes the partly written file.
        boolean cancelled = !downloads.remove(fromUri, token);
        if(cancelled || error != null) {
            file.delete();
            lbm.sendBroadcast(cancelled ? result(request, "CANCELLED") : result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            lbm.sendBroadcast(result(request, "DOWNLOADED"));
        }
    }
}
