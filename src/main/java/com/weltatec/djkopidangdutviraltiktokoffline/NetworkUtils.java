/*
 * Keeps the application context in a static field that init sets, and asks ConnectivityManager
 * whether the active network is connected.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from Android's connectivity state through the context the app hands over when it starts.
 */
public class NetworkUtils
{
    private static Context appContext;

    static void init(Context context) {
        // Stores the application context rather than the caller's, so the static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * @return True if the active network is connected
     */
    public static boolean isConnected() {
        // init must have run before this; appContext is null until it does.
        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
