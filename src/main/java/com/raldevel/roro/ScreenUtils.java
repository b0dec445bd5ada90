package com.raldevel.roro;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * True when the configuration's screen size is large or larger.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants rise with
        // size, so >= LARGE also accepts XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The preferred width of a whole grid, in pixels.
     */
    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
