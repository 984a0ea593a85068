/*
 * Records a finished download in a named cache and writes the cache to disk, whether or not that
 * cache is registered. The registered map is preferred, so live state and file stay in step.
 * Otherwise the saved file is loaded, changed and written back without being registered. Like
 * AudioCacheSaver, it goes to the foreground on each start and reports through a local broadcast.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (its registered map, else
 * its file), saves that cache to its file and answers SAVED, CANCELLED (no such cache) or ERROR,
 * with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.KEY");
        String path = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null && file.exists()) {
                map = AudioCacheMap.load(file);
            }
            if(map != null) {
                // Only the file name is kept, because AudioCacheMap resolves file names against
                // its own directory.
                map.setFilePath(key, new File(path).getName());
                map.setDownloaded(key, true);
                // Status is set last, so a status listener on a registered map finds the file name
                // and downloaded flag already set.
                map.setStatus(key, CacheItemStatus.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            }
        } catch(IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every request extra, so receivers get KEY, PATH and the cache name back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
