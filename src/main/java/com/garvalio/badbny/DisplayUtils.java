package com.garvalio.badbny;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layouts that adapt to the device.
 */
public class DisplayUtils {

    /**
     * True for the large and extra-large screen size classes.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size class. Size classes rise from small to extra large, so >=
        // LARGE covers both large and extra large.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        // Width in the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
