package com.raldevel.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager that automatically adjusts the span count so that the width of each column
 * is as close as possible to a preferred column width. This is only done when
 * ScreenUtils#isLargeScreen reports a large screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached view alive. It starts empty, so
     * calculateSpanCount falls back to the default before attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last count passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor. It is the base every recalculation starts from, since
     * the search only tries counts at or above it.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager (Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        int width = recyclerView.getWidth();

        // Check if the view has been already laid out before calling this method. We can't return
        // the correct span count unless the view has been laid out.
        if (width == 0) {
            // A zero width means no layout has happened yet. The listener recomputes once layout
            // is done and then removes itself, but each call made at zero width adds another
            // listener.
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new RecyclerLayoutListener(recyclerView));
            // The span count will not be used as the view has not yet been laid out,
            // so simply return the original span count as a placeholder.
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        int optimalColumnWidth;
        int spanCount = defaultSpanCount,
            column = 0;

        if (ScreenUtils.isLargeScreen(context)) {
            width = recyclerView.getWidth();
            // Example: a preferred width of 1200 with a default of 3 gives an optimal column width
            // of 400. On a 1000-pixel view, 3 spans give 333 (off by 67) and 4 give 250 (off by
            // 150). The difference grew, so the search stops and keeps 3.
            optimalColumnWidth = ScreenUtils.getPreferredGridWidth(context) / defaultSpanCount;
            int minWidthDiff = Integer.MAX_VALUE;
            int oldWidthDiff = Integer.MAX_VALUE;
            // Try nine span counts, starting from the default one.
            while (column < 9) {
                int span = defaultSpanCount + column;
                // Integer division, so each column may be up to span - 1 pixels narrower than the
                // true share.
                int columnWidth = width / span;
                int newWidthDiff = Math.abs(columnWidth - optimalColumnWidth);

                if (newWidthDiff < minWidthDiff) {
                    minWidthDiff = newWidthDiff;
                    spanCount = span;
                } else if (newWidthDiff > oldWidthDiff) {
                    /* When the iterated column width converges to the optimal column width and
                       then diverges continuously, minWidthDiff will keep getting the lowest value,
                       and spanCount will get the numerically highest value. If the difference
                       between optimal column width and each iterated column width has increased
                       from the previous one, return the span count that generated the previous
                       value that was lower than the current difference.
                    */
                    break;
                }

                oldWidthDiff = newWidthDiff;
                column += 1;
            }
        } else {
            // We're not in a large screen, so return the default span count.
            width = recyclerView.getWidth();
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // If the view has no width yet, this sets the default and the layout listener corrects it
        // later.
        setSpanCount(calculateSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drop the reference to the detached recycler view.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.spanCount = count;
    }

    /** Listener used to wait for an initial layout of the recycler view, which is required
        in order to determine the span count. */
    protected final class RecyclerLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the layout listener; the method changed name in API level 16.
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Layout has happened, now we can get the correct recycler width.
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
        }
    }
}
