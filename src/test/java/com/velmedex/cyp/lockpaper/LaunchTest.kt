/*
 * Walks from the launcher activity to MainActivity as a home screen would and checks the first
 * screen's state. launch resolves the launcher class from the package manager's launch intent, so
 * it follows whatever the manifest names, expects that activity to finish itself and start
 * MainActivity within a second of looper time, then rebuilds MainActivity from that intent. The
 * first screen must show three pages, the first tab and wallpaper mode selected, and a recommended
 * list whose first row is laid out.
 */
package com.velmedex.cyp.lockpaper

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import com.velmedex.cyp.lockpaper.act.MainActivity
import com.velmedex.cyp.lockpaper.fragment.RecommendFragment
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as a launcher does: the manifest's launcher activity, then what it opens, with the
 * wallpaper API stand-in started first and the app pointed at it, so the first screen shows wallpapers.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensMainInWallpaperMode() {
        // The server starts before any activity so the first request finds it; the finally stops
        // it even when an assertion fails.
        val server = startApiServer()
        try {
            launch()
        } finally {
            server.stop()
        }
    }

    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        // One second of looper time covers any delay the launcher activity waits before starting
        // the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(3, main.pager.adapter!!.count)
        assertEquals(0, main.pager.currentItem)
        assertTrue(main.tvRecommend.isSelected && !main.tvClassify.isSelected && !main.tvMine.isSelected)
        assertTrue(main.btnWall.isSelected && !main.btnLock.isSelected)

        val recommend = main.supportFragmentManager.fragments.filterIsInstance<RecommendFragment>().single()
        idleUntil { recommend.mAdapter!!.data.isNotEmpty() }
        assertTrue((recommend.view as RecyclerView).findViewHolderForAdapterPosition(0) != null)
    }
}
