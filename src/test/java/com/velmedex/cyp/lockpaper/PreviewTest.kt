/*
 * Robolectric tests drive PreviewActivity and check what the user sees and what ends up on disk,
 * in preferences and in the shadowed WallpaperManager. PaperTestBase's open records each activity
 * controller so that closeAll can tear all of them down after every test. previewIntent captures
 * the Intent that PreviewActivity.start builds, so each test opens the screen with the same extras
 * the app would pass. Most tests start a WallpaperApiServer, open a preview and click a set
 * button. They then pump the main looper with idleUntil until a toast, dialog or adapter change
 * shows the background work has finished, and stop the server in finally.
 */
package com.velmedex.cyp.lockpaper

import android.app.Activity
import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.velmedex.cyp.lockpaper.act.InitSettingActivity
import com.velmedex.cyp.lockpaper.act.MainActivity
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.domain.LocalImage
import com.velmedex.cyp.lockpaper.fragment.MineFragment
import com.velmedex.cyp.lockpaper.utils.getLockStatus
import com.velmedex.cyp.lockpaper.utils.getLockUrl
import com.velmedex.cyp.lockpaper.utils.imageSavePath
import com.velmedex.cyp.lockpaper.utils.saveHasInit
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_preview.*
import apiserver.WallpaperApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWallpaperManager
import java.io.DataInputStream
import java.io.File
import java.io.IOException

/** Shared by the preview and my-wallpapers tests: activities are destroyed after each test, so no
 *  fragment or activity stays registered on EventBus. */
abstract class PaperTestBase {
    /**
     * Robolectric application, used for save paths, preferences and system services in the
     * subclasses.
     */
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * Controllers in creation order; closeAll walks them backwards so an activity opened later is
     * destroyed before one opened under it.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /**
     * setup takes the activity through create, start and resume before it is returned, so views
     * and fragments are ready for clicks.
     */
    protected fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get()

    /**
     * Runs after every test: each recorded controller is paused, stopped and destroyed, newest
     * first.
     */
    @After
    fun closeAll() = opened.reversed().forEach { it.pause().stop().destroy() }

    /** The Intent PreviewActivity.start builds for these extras. */
    protected fun previewIntent(url: String?, thumb: String?, local: Boolean = false): Intent {
        // A throwaway caller; it is not added to opened, so closeAll never destroys it.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        PreviewActivity.start(from, url, thumb, local)
        // Under Robolectric startActivity is only recorded, so nextStartedActivity hands back the
        // Intent for the test to build the activity itself.
        return shadowOf(from).nextStartedActivity
    }

    /**
     * Full display size including system decorations; the assertions require a downloaded picture
     * to have exactly these dimensions.
     */
    protected fun realSize(a: Activity) = Point().also { a.windowManager.defaultDisplay.getRealSize(it) }

    /**
     * Bitmap the shadow holds for the home-screen slot, or null when nothing was set; lets a test
     * tell a desktop set from a lock-only save.
     */
    protected fun systemWallpaper() = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
}

/** A WallpaperManager that fails to store the picture, as on a full disk. */
@Implements(WallpaperManager::class)
class FullDiskWallpaperManager : ShadowWallpaperManager() {
    /**
     * Only this four-argument setBitmap is replaced; it always throws, so the activity's failure
     * branch runs in the test that configures this shadow.
     */
    @Implementation
    override fun setBitmap(bitmap: Bitmap?, crop: Rect?, backup: Boolean, which: Int): Int = throw IOException("No space left on device")
}

@RunWith(RobolectricTestRunner::class)
class PreviewTest : PaperTestBase() {
    /**
     * A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte type,
     * so width and height are the two big-endian ints after 16 bytes; a 1080x1920 file yields
     * Point(1080, 1920).
     */
    private fun pngSize(f: File) = DataInputStream(f.inputStream()).use { it.skipBytes(16); Point(it.readInt(), it.readInt()) }

    /**
     * Component written to enabled_notification_listeners so the app appears to have listener
     * access, one of the two checks the lock button makes.
     */
    private val listener = "com.easy.wallpaper/com.velmedex.cyp.lockpaper.service.MyNotificationListenerService"

    /** Preview of the stand-in's picture as the lists pass it: url = img + file name, thumb = img at 720x1280. */
    private fun preview(server: WallpaperApiServer, name: String, file: String): PreviewActivity {
        // With a baseUrl ending in / and name blue this is <base>img/blue/thumbnail/!720x1280r/,
        // and the url extra is that plus the file name, e.g. wp101.png.
        val img = "${server.baseUrl()}img/$name/thumbnail/!720x1280r/"
        return open(PreviewActivity::class.java, previewIntent(img + file, img))
    }

    /**
     * Lock preview is the starting state, with the clock group shown and the app grid gone.
     * Desktop preview loads 12 app rows and hides the clock group as INVISIBLE, not GONE. Tapping
     * the picture toggles the control group.
     */
    @Test
    fun previewShowsScreenPictureAndTogglesLockAndDesktop() {
        val server = startApiServer()
        try {
            val a = preview(server, "blue", "wp101.png")
            // The screen picture loads off the main thread; the background only becomes a
            // BitmapDrawable once that load posts back.
            idleUntil { a.container.background is BitmapDrawable }
            assertTrue(a.tvPreviewLock.isSelected && a.tcGroup.visibility == View.VISIBLE && a.rv.visibility == View.GONE)

            a.tvPreviewWall.performClick()
            // The desktop grid fills asynchronously; the first and last of its 12 rows are then
            // checked by name.
            idleUntil { a.rv.childCount == 12 }
            assertTrue(a.tvPreviewWall.isSelected && !a.tvPreviewLock.isSelected)
            assertEquals(View.INVISIBLE, a.tcGroup.visibility)
            assertEquals("Instagram", a.rv.getChildAt(0).findViewById<TextView>(R.id.tvAppName)!!.text)
            assertEquals("Cash App", a.rv.getChildAt(11).findViewById<TextView>(R.id.tvAppName)!!.text)

            a.tvPreviewLock.performClick()
            assertTrue(a.tcGroup.visibility == View.VISIBLE && a.rv.visibility == View.GONE)

            // Two taps on the picture: the first hides the controls, the second restores them.
            a.container.performClick()
            assertEquals(View.GONE, a.controlGroup.visibility)
            a.container.performClick()
            assertEquals(View.VISIBLE, a.controlGroup.visibility)
        } finally {
            server.stop()
        }
    }

    /**
     * A desktop set shows a progress dialog during the download and closes it at 100 after the
     * success toast. The picture is saved at screen size and handed to WallpaperManager, and
     * MineFragment lists the new file as a second entry.
     */
    @Test
    fun setDesktopWallpaperDownloadsScreenSizedPictureThatMineLists() {
        val server = startApiServer()
        try {
            val main = open(MainActivity::class.java)
            main.tvMine.performClick()
            val mine = main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
            // MineFragment must already have its first entry loaded, so a later size of 2 proves
            // the new file was added to a loaded list.
            idleUntil { mine.mAdapter?.data?.size == 1 }

            val a = preview(server, "green", "wp102.png")
            a.btnSetWallPaper.performClick()
            // Read before any idling, so the click must create and show the dialog synchronously.
            val download = ShadowDialog.getLatestDialog() as ProgressDialog
            assertTrue(download.isShowing)
            idleUntil { ShadowToast.showedToast("已设为桌面壁纸") }
            assertFalse(download.isShowing)
            assertEquals(100, download.progress)

            val file = File(app.imageSavePath(), "wp102.png")
            // The saved file has the real screen size, not the 720x1280 of the thumbnail url.
            assertEquals(realSize(a), pngSize(file))
            assertNotNull(systemWallpaper())
            // The list update can arrive after the toast, hence a second wait.
            idleUntil { mine.mAdapter!!.data.size == 2 }
            assertEquals(file.path, (mine.mAdapter!!.data[1] as LocalImage).path)
        } finally {
            server.stop()
        }
    }

    /**
     * A url with no extension is saved with .png appended. A second set finds that file and uses
     * it without downloading.
     */
    @Test
    fun downloadPaperAddsPngToNameWithoutExtensionAndReusesTheFile() {
        val server = startApiServer()
        // The server is stopped as soon as the first set succeeds, so the second click can only
        // work from the saved file.
        val a = try {
            preview(server, "red", "wp7").also {
                it.btnSetWallPaper.performClick()
                idleUntil { ShadowToast.showedToast("已设为桌面壁纸") }
            }
        } finally {
            server.stop()
        }
        val file = File(app.imageSavePath(), "wp7.png")
        val stamp = file.lastModified()
        // Exactly one file in the save folder, so no copy without the extension was written.
        assertEquals(listOf("wp7.png"), File(app.imageSavePath()).list()!!.toList())

        // Second time, with the stand-in gone: the saved file is set again, nothing is downloaded.
        val wm = WallpaperManager.getInstance(app)
        // The id grows with each set, so a larger id below proves the second set reached
        // WallpaperManager.
        val first = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        // Clears recorded toasts, so the wait below matches only a toast from the second click.
        ShadowToast.reset()
        a.btnSetWallPaper.performClick()
        idleUntil { ShadowToast.showedToast("已设为桌面壁纸") }
        assertTrue(wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) > first)
        // An unchanged modification time shows the file was not rewritten.
        assertEquals(stamp, file.lastModified())
    }

    /**
     * A picture name the server does not serve: the download fails, the dialog closes, nothing is
     * saved and no wallpaper is set.
     */
    @Test
    fun failedDownloadDismissesTheProgressDialog() {
        val server = startApiServer()
        try {
            val a = preview(server, "nosuch", "wp1.png")
            a.btnSetWallPaper.performClick()
            val download = ShadowDialog.getLatestDialog() as ProgressDialog
            assertTrue(download.isShowing)
            // The dialog is dismissed once the failed request reports back on the main thread; no
            // toast is required here.
            idleUntil { !download.isShowing }
            assertTrue(File(app.imageSavePath()).list()!!.isEmpty())
            assertNull(systemWallpaper())
        } finally {
            server.stop()
        }
    }

    /**
     * With FullDiskWallpaperManager every setBitmap throws. Setting a local picture then shows the
     * failure toast and closes the loading dialog.
     */
    @Test
    @Config(shadows = [FullDiskWallpaperManager::class])
    fun failureToSetTheWallpaperIsShownAndDismissesTheDialog() {
        val paper = File(app.filesDir, "mine.png")
        // Copies a test-resource PNG into filesDir, so the local preview (url and thumb both the
        // file path) needs no network.
        javaClass.getResourceAsStream("/apiserver/img/red.png").use { i -> paper.outputStream().use { i.copyTo(it) } }
        val a = open(PreviewActivity::class.java, previewIntent(paper.path, paper.path, true))
        a.btnSetWallPaper.performClick()
        val loading = ShadowDialog.getLatestDialog() as ProgressDialog
        idleUntil { ShadowToast.showedToast("设置桌面壁纸失败") }
        assertFalse(loading.isShowing)
    }

    @Test
    fun setLockWallpaperSavesDownloadedFileAsLockUrl() {
        // Both conditions the lock button checks are met; the next test shows what happens when
        // either is missing.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        app.saveHasInit(true)
        val server = startApiServer()
        try {
            val a = preview(server, "orange", "wp115.png")
            a.btnSetLockPaper.performClick()
            idleUntil { ShadowToast.showedToast("已设为锁屏壁纸") }
            val file = File(app.imageSavePath(), "wp115.png")
            assertEquals(realSize(a), pngSize(file))
            assertEquals(file.path, app.getLockUrl())
            assertTrue(app.getLockStatus())
            // A lock-only set must leave the home-screen slot empty.
            assertNull(systemWallpaper())
        } finally {
            server.stop()
        }
    }

    /**
     * Missing listener access, missing setup, or both: each shows the init toast and starts
     * InitSettingActivity, and no lock url or status is saved.
     */
    @Test
    fun setLockWallpaperWithoutListenerAccessOrSetupOpensInitSetting() {
        val url = "http://127.0.0.1:9/img/red/thumbnail/!720x1280r/"
        val a = open(PreviewActivity::class.java, previewIntent(url + "wp1.png", url))
        // Pairs of (listener setting, has_init); a null setting lists no listener.
        for ((access, init) in listOf(null to false, listener to false, null to true)) {
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", access)
            app.saveHasInit(init)
            // Each pass must see its own toast, not one left from the pass before.
            ShadowToast.reset()
            a.btnSetLockPaper.performClick()
            assertTrue(ShadowToast.showedToast("设置锁屏壁纸需要先进行一些初始化设置"))
            // nextStartedActivity also removes the Intent it returns, so each pass checks only the
            // activity its own click started.
            assertEquals(InitSettingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        assertNull(app.getLockUrl())
        assertFalse(app.getLockStatus())
    }
}
