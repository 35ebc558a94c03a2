package br.veldato.CantoCodornaDeNordeste;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for the layouts.
 */
class ScreenUtils {

    /** Whether the screen is large or extra large. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels, the unit of View.getWidth. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
