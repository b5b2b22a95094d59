/*
 * Covers the Mine tab and local image picking: saved wallpapers listed after an entry with no
 * path, the storage permission path including a lasting denial, picking through folder list, grid,
 * crop and preview, and the folder grouping done by LocalDataSource. MediaProvider is registered
 * under the MediaStore authority so the app's resolver queries hit an in-memory SQLite table that
 * media fills. png copies a real PNG resource to disk, so decoding and wallpaper setting have
 * actual pixels to work with.
 */
package com.velmedex.cyp.lockpaper

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import apiserver.WallpaperApiServer
import com.velmedex.cyp.lockpaper.act.ImageListActivity
import com.velmedex.cyp.lockpaper.act.ImageSetActivity
import com.velmedex.cyp.lockpaper.act.MainActivity
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.domain.LocalImage
import com.velmedex.cyp.lockpaper.fragment.MineFragment
import com.velmedex.cyp.lockpaper.utils.image.ImageSet
import com.velmedex.cyp.lockpaper.utils.image.LocalDataSource
import com.velmedex.cyp.lockpaper.utils.imageSavePath
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_preview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Test-side MediaStore: an in-memory images table answering the resolver's queries. */
class MediaProvider : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) makes an in-memory database, so each provider instance starts
     * empty; the columns match MediaStore's _data and date_added.
     */
    private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE images (_data TEXT, date_added INTEGER)") }

    override fun onCreate() = true
    /**
     * Projection, selection and sort order go straight to SQLite, so the app's DATE_ADDED DESC
     * order is applied by this table.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?) =
        db.query("images", p, s, a, null, null, order)
    /**
     * Returns the given uri rather than a row uri; media ignores the result.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = uri.also { db.insert("images", null, values) }
    override fun getType(uri: Uri): String? = null
    /**
     * Update and delete change nothing and report zero rows.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MineTest : PaperTestBase() {
    /** Puts images (path, date added) into the test-side MediaStore. */
    private fun media(vararg rows: Pair<String, Int>) {
        // Registers MediaProvider under MediaStore's authority so queries to EXTERNAL_CONTENT_URI
        // reach it.
        val p = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        for ((path, date) in rows) p.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_data", path); put("date_added", date) })
    }

    private fun png(f: File) = f.also {
        // mkdirs first, since the target folders may not exist yet in the test file system.
        it.parentFile!!.mkdirs()
        // The PNG is read from the server class's resources, so the file decodes as a real image.
        WallpaperApiServer::class.java.getResourceAsStream("img/red.png")!!.use { i -> it.outputStream().use { o -> i.copyTo(o) } }
    }

    private fun openMine(): Pair<MainActivity, MineFragment> {
        val main = open(MainActivity::class.java)
        // The tab is chosen by clicking its label; waiting until the adapter has data covers the
        // asynchronous load.
        main.tvMine.performClick()
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
        idleUntil { mine.mAdapter?.data?.isNotEmpty() == true }
        return main to mine
    }

    private fun RecyclerView.click(pos: Int) {
        // Waits for the row to be bound before clicking, since these lists fill asynchronously.
        idleUntil { findViewHolderForAdapterPosition(pos) != null }
        findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    @Test
    fun mineListsAddItemThenSavedFilesAndSetsOneWithoutDownload() {
        // Two files in the save folder; they must appear after the first entry, in any order.
        val saved = listOf("a.png", "b.png").map { png(File(app.imageSavePath(), it)).path }
        val (main, mine) = openMine()
        val data = mine.mAdapter!!.data.map { (it as LocalImage).path }
        // Position 0 is the entry that carries no path.
        assertEquals(null, data[0])
        assertEquals(saved.toSet(), data.drop(1).toSet())

        mine.view!!.findViewById<RecyclerView>(R.id.rv)!!.click(1)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, intent.component!!.className)
        // from_local is set and thumb is the file path itself, so the preview works from the saved
        // file.
        assertTrue(intent.getBooleanExtra("from_local", false))
        assertEquals(data[1], intent.getStringExtra("thumb"))

        val preview = open(PreviewActivity::class.java, intent)
        preview.btnSetWallPaper.performClick()
        idleUntil { ShadowToast.showedToast("已设为桌面壁纸") }
        assertNotNull(systemWallpaper())
        // Still two files afterwards: setting an already saved image writes no extra copy.
        assertEquals(2, File(app.imageSavePath()).list()!!.size)
    }

    @Test
    fun addItemAsksForStoragePermission() {
        val (main, mine) = openMine()
        val rv = mine.view!!.findViewById<RecyclerView>(R.id.rv)!!
        // Tapping the first entry without the permission requests read storage and nothing else.
        rv.click(0)
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        // Denied for good (no rationale to show): the tips dialog, whose command opens the settings page.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The dialog is added asynchronously, hence the wait for its tag.
        idleUntil { main.supportFragmentManager.findFragmentByTag("tipsDialog") != null }
        val tips = main.supportFragmentManager.findFragmentByTag("tipsDialog") as DialogFragment
        tips.dialog!!.findViewById<TextView>(R.id.btnCommand)!!.performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // Once granted, the same tap opens the folder list directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        rv.click(0)
        assertEquals(ImageSetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickedImageIsCroppedToScreenAndPreviewedFromLocal() {
        // Only the camera image exists on disk; the Pictures row is a path with no file, yet it
        // still forms a second folder group.
        val camera = png(File(app.filesDir, "DCIM/Camera/c1.png")).path
        // Date 2 is newer than 1, so the Camera folder comes first.
        media(camera to 2, "/sdcard/Pictures/p1.png" to 1)
        val sets = open(ImageSetActivity::class.java)
        val rv = sets.findViewById<RecyclerView>(R.id.rv)!!
        idleUntil { rv.adapter!!.itemCount == 2 }
        rv.click(0)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Camera", row.findViewById<TextView>(R.id.tvFileName)!!.text.toString())
        // One image in the Camera folder, and its cover loads from the real file.
        assertEquals("1", row.findViewById<TextView>(R.id.tvFileNum)!!.text.toString())
        idleUntil { row.findViewById<ImageView>(R.id.image)!!.drawable != null }

        val list = open(ImageListActivity::class.java, shadowOf(sets).nextStartedActivity)
        val grid = list.findViewById<RecyclerView>(R.id.rv)!!
        idleUntil { grid.adapter!!.itemCount == 1 }
        grid.click(0)
        // Picking an image starts UCrop for a result rather than a plain activity.
        val crop = shadowOf(list).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        // Aspect ratio and maximum size both equal the real screen size, so the crop comes out
        // screen-shaped.
        val screen = realSize(list)
        assertEquals(Uri.fromFile(File(camera)), crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        assertEquals(screen.x.toFloat(), crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f))
        assertEquals(screen.y.toFloat(), crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f))
        assertEquals(screen.x, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0))
        assertEquals(screen.y, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0))

        // The crop writes its output, then the result opens the preview of that file from local.
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        png(File(out.path!!))
        shadowOf(list).receiveResult(crop.intent, Activity.RESULT_OK, android.content.Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        val next = shadowOf(list).nextStartedActivity
        assertEquals(out.path, next.getStringExtra("thumb"))
        assertTrue(next.getBooleanExtra("from_local", false))
        val preview = open(PreviewActivity::class.java, next)
        preview.btnSetWallPaper.performClick()
        idleUntil { ShadowToast.showedToast("已设为桌面壁纸") }
        // Setting the wallpaper copies the cropped file into the save folder under its own name;
        // equal lengths show the whole file was copied.
        val copy = File(app.imageSavePath(), File(out.path!!).name)
        assertEquals(File(out.path!!).length(), copy.length())
        assertNotNull(systemWallpaper())

        // An error result shows the exception's toString as a toast.
        shadowOf(list).receiveResult(crop.intent, UCrop.RESULT_ERROR,
            android.content.Intent().putExtra(UCrop.EXTRA_ERROR, IllegalStateException("bad crop")))
        assertEquals("java.lang.IllegalStateException: bad crop", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localDataSourceGroupsImagesByFolderNewestFirst() {
        // Dates 4, 3, 2, 1 give the folder order Download, Camera, Pictures, and Camera lists
        // a.jpg (3) before c.jpg (1).
        media("/sdcard/DCIM/Camera/a.jpg" to 3, "/sdcard/Pictures/b.png" to 2,
            "/sdcard/DCIM/Camera/c.jpg" to 1, "/sdcard/Download/d.jpg" to 4)
        var sets: List<ImageSet>? = null
        // The listener is posted to the main looper, so sets stays null until that looper runs.
        LocalDataSource(Robolectric.buildActivity(Activity::class.java).get()).provideMediaItems { sets = it }
        idleUntil { sets != null }
        assertEquals(listOf("Download", "Camera", "Pictures"), sets!!.map { it.name })
        assertEquals(listOf("/sdcard/DCIM/Camera/a.jpg", "/sdcard/DCIM/Camera/c.jpg"), sets!![1].imageItems.map { it.filePath })
        assertEquals("/sdcard/DCIM/Camera", sets!![1].path)
    }
}
