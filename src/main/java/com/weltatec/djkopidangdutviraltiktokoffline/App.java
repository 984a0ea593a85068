/*
 * Runs once per process before any activity or service starts: NetworkUtils gets the application
 * context and AudioCacheMap gets the private "audio" directory.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Application;

/**
 * Hands the app's context to NetworkUtils and sets the directory downloads go to.
 */
public class App extends Application
{
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        AudioCacheMap.directory = getDir("audio", MODE_PRIVATE).getPath();
    }
}
