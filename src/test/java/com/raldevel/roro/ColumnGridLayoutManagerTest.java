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

    /** Shows a RecyclerView of the given width with a manager of 3 spans, and gives its span count after layout. */
    private static int spanCountOnViewOf(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSpanCountFollowsTheWidth() {
        assertEquals(3, spanCountOnViewOf(1000));
        assertEquals(5, spanCountOnViewOf(2000));
    }

    @Test
    public void otherScreensKeepTheDefault() {
        assertEquals(3, spanCountOnViewOf(2000));
    }
}
