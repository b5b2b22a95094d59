// Stand-in for Umeng's MobclickAgent (page analytics). The analytics service is not rebuilt and the
// served jar fails the JVM's verifier, so this only lets the calling code run.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
