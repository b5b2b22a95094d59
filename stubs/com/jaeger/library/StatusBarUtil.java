// Stand-in for StatusBarUtil (com.jaeger): a translucent status bar drawn over the content.
package com.jaeger.library;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class StatusBarUtil {
    /** The content goes under the status bar, which gets a black tint of statusBarAlpha (0-255). */
    public static void setTranslucent(Activity activity, int statusBarAlpha) {
        Window window = activity.getWindow();
        int color = Color.argb(statusBarAlpha, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= 19) {
            // 19-20 have no status bar colour: a tinted view of the bar's height sits on top.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            Resources res = activity.getResources();
            View bar = new View(activity);
            bar.setBackgroundColor(color);
            ((ViewGroup) window.getDecorView()).addView(bar, new FrameLayout.LayoutParams(-1,
                    res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))));
        }
    }
}
