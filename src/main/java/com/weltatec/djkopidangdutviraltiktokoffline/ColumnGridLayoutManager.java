package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts its span count so that the width of the columns better
 * fits the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value given to setSpanCount(). It is the starting point for every
     * recomputation.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager does not keep a detached view alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Return the span count that best fits the width of the attached RecyclerView.
     * @param spanCount the span count from which to start the algorithm.
     * @return the updated spanCount
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // width not known yet: recompute once the view has been laid out
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself on the first layout, so each zero-width call adds
            // exactly one pending update.
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        // The search only tries counts from spanCount up to spanCount + 8, so landscape never
        // lowers the count. Example: screen 1920 and spanCount 2 give columnWidth 960. With a 1800
        // view, 2 columns leave a difference of 60 and 3 columns leave 360, so the loop stops and
        // keeps 2.
        if (DisplayUtils.isLandscape(context)) {
            // auto-select best spanCount in landscape. Try in order to get minimum padding
            int maxSpans = 9;
            int minSpanCount = spanCount;
            int maxSpanCount = spanCount + maxSpans;
            int recyclerViewWidth = recyclerView.getWidth();
            int columnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int bestPadding = Integer.MAX_VALUE;
            int res = minSpanCount;
            int lastPadding = Integer.MAX_VALUE;
            for (int columns = minSpanCount; columns < maxSpanCount; columns++) {
                int padding = Math.abs((recyclerViewWidth / columns) - columnWidth);
                if (padding < bestPadding) {
                    bestPadding = padding;
                    res = columns;
                } else if (padding > lastPadding) {
                    // exit as soon as the padding gets worse
                    break;
                }
                lastPadding = padding;
            }
            return res;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // record span size for later use in #computeSpanCount()
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener() exists only from API 16 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view still uses a GridLayoutManager when the layout pass arrives.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
