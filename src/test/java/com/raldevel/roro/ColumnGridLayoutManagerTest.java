/*
 * Checks that ColumnGridLayoutManager changes its span count to fit the RecyclerView's measured
 * width, but only on screens with the large qualifier. viewOf places a view of a given width in a
 * fresh activity and checks that the manager starts with 3 spans. It then idles the main looper so
 * that layout runs. spanCountOf reads the count that layout produced.
 */
package com.raldevel.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Shows a RecyclerView of the given width with a manager of 3 spans, and gives it after layout. */
    private static RecyclerView viewOf(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // This is checked before the looper idles, so any change seen afterwards comes from
        // layout, starting from 3.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the view really has the requested width, so the span count depends only on
        // that width.
        assertEquals(width, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spanCountOf(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSpanCountFollowsTheWidth() {
        // On a large screen, a 1000-pixel width keeps 3 spans, while 2000 pixels gives 5.
        assertEquals(3, spanCountOf(viewOf(1000)));
        RecyclerView recyclerView = viewOf(2000);
        assertEquals(5, spanCountOf(recyclerView));

        // Detaching the view, attaching it again and laying it out once more must keep the 5 spans
        // already worked out for the same width.
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, spanCountOf(recyclerView));
    }

    @Test
    public void otherScreensKeepTheDefault() {
        // Without the large qualifier, even a 2000-pixel width keeps the default of 3 spans.
        assertEquals(3, spanCountOf(viewOf(2000)));
    }
}
