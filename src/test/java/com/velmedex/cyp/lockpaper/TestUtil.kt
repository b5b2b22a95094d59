package com.velmedex.cyp.lockpaper

import android.os.Looper
import apiserver.WallpaperApiServer
import com.zhouyou.http.EasyHttp
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds: work done on other threads (HTTP, Glide) posts back to it. */
fun idleUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Starts the wallpaper API stand-in with the app's key and secret and points the app's HTTP client at it. */
fun startApiServer(): WallpaperApiServer {
    val app = RuntimeEnvironment.getApplication()
    val server = WallpaperApiServer.start(app.getString(R.string.sj_appkey), app.getString(R.string.sj_secret))
    EasyHttp.getInstance().setBaseUrl(server.baseUrl())
    return server
}
