/*
 * Overrides the display metrics of both the application and the given activity, so layouts drawn
 * for a fixed dp width fill the real screen; dip2px then converts with the same adjusted density.
 */
package com.velmedex.cyp.lockpaper.utils;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: scales the density so the screen width is designWidthDp dp.
 */
public class DensityUtil {
    private static float density;  //调整后的density, 0 = 未调整

    public static void setCustomDensity(Activity activity, Application application, int designWidthDp) {
        DisplayMetrics appMetrics = application.getResources().getDisplayMetrics();
        // Example: a 1080 px wide screen and a 360 dp design give density 3.0 and densityDpi 3.0 ×
        // 160 = 480.
        density = (float) appMetrics.widthPixels / designWidthDp;
        // scaledDensity keeps the user's font scale.
        float scaledDensity = density * application.getResources().getConfiguration().fontScale;
        for (DisplayMetrics m : new DisplayMetrics[]{appMetrics, activity.getResources().getDisplayMetrics()}) {
            m.density = density;
            m.scaledDensity = scaledDensity;
            m.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        }
    }

    public static float dip2px(float dp) {
        // Before any setCustomDensity call, the system's own density is used.
        return dp * (density != 0 ? density : Resources.getSystem().getDisplayMetrics().density);
    }
}
