/*
 * Reads a saved cache file from the app's private files directory with AudioCacheMap.load and
 * hands the map to AudioCacheService.registerCacheMap. The IntentService worker thread handles one
 * request at a time. The outcome goes out as a local broadcast whose action ends with the result
 * word. The MERGE_AND_DELETE flag is only echoed back, for the receiver to act on.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME, registers its map under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if(file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch(IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.weltatec.djkopidangdutviraltiktokoffline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.FILENAME", filename);
        answer.putExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.weltatec.djkopidangdutviraltiktokoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
