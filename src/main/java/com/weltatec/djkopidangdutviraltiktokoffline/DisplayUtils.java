/*
 * Reads the orientation and the screen width from the context's current resources, so both answers
 * follow configuration changes such as rotation.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers read.
 */
public final class DisplayUtils
{
    private DisplayUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return width of the screen in pixels, in its current orientation
     */
    public static int getScreenWidth(Context context) {
        // The width follows the current orientation: a 1080x1920 portrait screen gives 1080, and
        // 1920 once turned to landscape.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
