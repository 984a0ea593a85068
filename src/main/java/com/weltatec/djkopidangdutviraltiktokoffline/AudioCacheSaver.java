/*
 * Writes a registered cache map to the app's private file of the same name, the file
 * AudioCacheLoader reads. Each start first promotes the service to the foreground with a saving
 * notification, which AudioCacheUpdater also uses. The IntentService queue then runs
 * onHandleIntent on its worker thread, and the outcome goes out as a local broadcast naming the
 * file.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name, and answers SAVED,
 * CANCELLED (no map registered under that name) or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Takes the service to the foreground, as a service started with startForegroundService must
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the request is queued, so the promotion happens even while earlier requests
        // are still being written.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map under this name, nothing is written and any existing file stays as it was.
        String result = "CANCELLED";
        if(map != null) {
            try {
                // save holds the map's lock while writing, so concurrent updates wait until the
                // file is complete.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch(IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
