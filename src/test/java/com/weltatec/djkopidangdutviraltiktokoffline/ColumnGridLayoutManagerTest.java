/*
 * Checks that ColumnGridLayoutManager starts at the span count of 2 it was given and changes it
 * only after the RecyclerView is laid out at 1400 px. In landscape it refits the count to that
 * width, and in portrait it keeps 2.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Attaches a 1400 px wide RecyclerView (width still 0 at attach) and lets it lay out. */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // A fixed width of 1400 px inside a frame; the view has no width until a layout pass runs.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1400, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Before layout, the span count is still the one given to the constructor.
        assertEquals(2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass, which gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1400, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-land-mdpi")
    public void landscapeFitsColumnsToViewWidthOnceLaidOut() {
        // column width 1000 / 2 = 500: 3 columns of 466 fit best, 4 of 350 are worse
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-port-mdpi")
    public void portraitKeepsGivenSpanCount() {
        // In portrait the count stays 2, even at 1400 px.
        assertEquals(2, spanCountAfterLayout());
    }
}
