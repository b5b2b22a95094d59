// Stand-in for Umeng's UMConfigure (analytics SDK setup). The analytics service is not rebuilt and the
// served jar fails the JVM's verifier, so this only lets the calling code run.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void init(Context context, int deviceType, String pushSecret) {
    }
}
