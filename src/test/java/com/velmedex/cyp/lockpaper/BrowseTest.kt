/*
 * Drives the browsing screens under Robolectric against a local WallpaperApiServer and checks what
 * reaches the adapters and the started intents. withServer wraps each test so the server stops
 * even when an assertion throws. Small extensions find a fragment by type, read its RecyclerView
 * and tap a row by adapter position. Paging is pushed by scrolling and idling the main looper
 * until a condition holds, and two tests cover the error path: a wrongly signed request and an
 * unreachable server.
 */
package com.velmedex.cyp.lockpaper

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import apiserver.WallpaperApiServer
import com.velmedex.cyp.battery.utils.timestamp
import com.velmedex.cyp.lockpaper.act.CategoryActivity
import com.velmedex.cyp.lockpaper.act.MainActivity
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.domain.Vertical
import com.velmedex.cyp.lockpaper.domain.VerticalData
import com.velmedex.cyp.lockpaper.fragment.CategoryFragment
import com.velmedex.cyp.lockpaper.fragment.ClassifyFragment
import com.velmedex.cyp.lockpaper.fragment.RecommendFragment
import com.velmedex.cyp.lockpaper.http.ApiLoader
import com.velmedex.cyp.lockpaper.http.CommonRusult
import com.velmedex.cyp.lockpaper.utils.MD5Util
import com.velmedex.cyp.lockpaper.utils.getFirstUrl
import com.zhouyou.http.EasyHttp
import kotlinx.android.synthetic.main.activity_category.tvTitle
import kotlinx.android.synthetic.main.activity_main.tvClassify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration

/** The three browsing jobs (recommended, categories, a category's wallpapers) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default argument starts a server at call time; the finally stops it even if block
     * throws, so a failing assertion still shuts it down.
     */
    private fun <T> withServer(server: WallpaperApiServer = startApiServer(), block: () -> T): T =
        try { block() } finally { server.stop() }

    /**
     * Takes the first attached fragment of type F; first() throws NoSuchElementException when
     * there is none.
     */
    private inline fun <reified F : Fragment> frag(a: android.support.v4.app.FragmentActivity) =
        a.supportFragmentManager.fragments.filterIsInstance<F>().first()

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * fragments have views when this returns.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Assumes the fragment's root view is the RecyclerView; any other root makes the cast throw.
     */
    private val Fragment.rv get() = view as RecyclerView
    /**
     * The unchecked cast relies on the recommend adapter holding only VerticalData.
     */
    @Suppress("UNCHECKED_CAST")
    private val RecommendFragment.items get() = mAdapter!!.data as List<VerticalData>
    /**
     * Needs the row already laid out: findViewHolderForAdapterPosition returns null for rows not
     * bound, and the !! then throws.
     */
    private fun RecyclerView.tap(pos: Int) = findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    /**
     * Null when no view with that id is attached, which is how the tests tell whether the error
     * footer is present.
     */
    private fun RecyclerView.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /** Scrolls the grid to its end, where the load-more footer binds, until cond holds. */
    private fun scrollUntil(rv: RecyclerView, cond: () -> Boolean) = idleUntil {
        // itemCount is re-read each round, so once a page arrives the next scroll targets the new
        // end.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        // Idling 20 ms lets the main-thread response and the relayout run before cond is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        cond()
    }

    /** The started activity's class and its wp/img extras. */
    private fun assertPreview(next: Intent, item: VerticalData) {
        assertEquals(PreviewActivity::class.java.name, next.component!!.className)
        // The full image travels as url and the thumbnail as thumb.
        assertEquals(item.wp, next.getStringExtra("url"))
        assertEquals(item.img, next.getStringExtra("thumb"))
    }

    @Test
    fun recommendedPagesToTheEndKeepsFirstUrlAndOpensPreview() = withServer {
        val main = main()
        val rec = frag<RecommendFragment>(main)
        idleUntil { rec.items.isNotEmpty() }
        assertEquals(12, rec.items.size)
        // Twelve items on the first of three pages; 12 + 12 + 6 makes the 30 ids 101..130 checked
        // below.
        assertEquals(3, rec.totalPage)
        assertEquals(2, rec.curPage)
        // No loading dialog stays up once the first page has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The first wallpaper received is kept as the lock screens' fallback background.
        assertEquals(rec.items[0].img, app.getFirstUrl())
        rec.rv.tap(1)
        assertPreview(shadowOf(main).nextStartedActivity, rec.items[1])

        // Page two brings the list to 24; the third and last page adds 6 more.
        scrollUntil(rec.rv) { rec.items.size >= 24 }
        assertEquals(24, rec.items.size)
        scrollUntil(rec.rv) { rec.items.size >= 30 }
        // After the first page curPage is already 2, and after the third it stays at 3, so it
        // never passes totalPage.
        assertEquals(3, rec.curPage)
        // Last page: load-more ended, and scrolling on sends no further request.
        val last = rec.disposable
        repeat(5) { scrollUntil(rec.rv) { true } }
        assertSame(last, rec.disposable)
        assertEquals((101..130).map { "$it" }, rec.items.map { it.id })
        // The last child is the footer row, which now shows the end-of-list text.
        val footer = rec.rv.getChildAt(rec.rv.childCount - 1) as TextView
        assertEquals("没有更多了", footer.text.toString())
        // Still the first item's image after later pages, so loading more does not overwrite the
        // stored URL.
        assertEquals(rec.items[0].img, app.getFirstUrl())
    }

    @Test
    fun categoriesTabLoadsWhenShownAndOpensCategory() = withServer {
        val main = main()
        val cls = frag<ClassifyFragment>(main)
        // Half a second of idling gives any eager load time to start, so a null adapter shows the
        // tab waits to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(cls.mAdapter) // lazy: nothing until the tab shows
        // Selecting the categories tab is what starts the request.
        main.tvClassify.performClick()
        idleUntil { cls.mAdapter?.data?.size == 3 }
        val names = (0..2).map { cls.rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .map { it.findViewById<TextView>(com.easy.wallpaper.R.id.tvClassify)!!.text.toString() }
        assertEquals(listOf("风景", "动物", "城市"), names)
        cls.rv.tap(1)
        val next = shadowOf(main).nextStartedActivity
        // Row 1 is the second category, whose id is 2, passed on as an extra.
        assertEquals("2", next.getStringExtra("cate_id"))
        // Building CategoryActivity from that very intent checks that the title extra arrives end
        // to end.
        val cat = Robolectric.buildActivity(CategoryActivity::class.java, next).setup().get()
        assertEquals("动物", cat.tvTitle.text.toString())
    }

    @Test
    fun categoryWallpapersPageByCidAndOpenPreview() = withServer {
        // A bare activity serves only as the context that CategoryActivity.start launches from.
        val from = Robolectric.buildActivity(Activity::class.java).get()
        CategoryActivity.start(from, "风景", "1")
        val cat = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val cf = frag<CategoryFragment>(cat)
        // This list reference is read once and later sizes are checked on it, so the test expects
        // the adapter to append new pages into the same list.
        @Suppress("UNCHECKED_CAST") val items = cf.mAdapter!!.data as List<VerticalData>
        idleUntil { items.isNotEmpty() }
        assertEquals(12, items.size)
        // Category 1 has 14 wallpapers: a full page of 12 and a second page of 2.
        assertEquals(2, cf.totalPage)
        scrollUntil(cf.rv) { items.size >= 14 }
        assertEquals((101..114).map { "$it" }, items.map { it.id }) // category 1 only, both pages
        assertEquals(2, cf.curPage)
        // Back to the top so that row 2 is laid out again before it is tapped.
        cf.rv.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        cf.rv.tap(2)
        assertPreview(shadowOf(cat).nextStartedActivity, items[2])
    }

    @Test
    fun signatureRuleAndWrongSignReply() {
        // BigInteger drops leading zero bytes, so padStart restores all 32 hex digits; this gives
        // a second MD5 route to check MD5Util against.
        fun md5(s: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())).toString(16).padStart(32, '0')
        val map = hashMapOf("t" to "1700000000", "page" to "2", "f" to "wallpaper", "appkey" to "key", "sign" to "old")
        val sign = MD5Util.getSign(map)
        assertEquals(md5("appkey=key&f=wallpaper&page=2&t=1700000000"), sign) // sorted by key, "sign" left out
        assertEquals(md5(sign + "secret"), MD5Util.getSignature(sign, "secret"))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getSignature("a", "bc")) // MD5("abc"), RFC 1321

        // A server with another secret finds the app's sign wrong: code 1, and the app shows net_err.
        val server = WallpaperApiServer.start(app.getString(R.string.sj_appkey), "not-the-app-secret")
        // ApiLoader builds its Retrofit from EasyHttp's base URL on each call, so this takes
        // effect for the next request.
        EasyHttp.getInstance().setBaseUrl(server.baseUrl())
        // The already started server is passed in, so withServer's default start is skipped.
        withServer(server) {
            val req = hashMapOf("f" to "wallpaper", "h" to "getDataList", "v" to "1", "order" to "atime", "page" to "1",
                "appkey" to app.getString(R.string.sj_appkey), "t" to timestamp())
            // Signed with getSign then getSignature and the app's secret; the server holds a
            // different secret, so it rejects the request.
            req["sign"] = MD5Util.getSignature(MD5Util.getSign(req), app.getString(R.string.sj_secret))
            var reply: CommonRusult<Vertical>? = null
            // Only onNext sets reply, so a failed request leaves it null and the wait below does
            // not succeed.
            ApiLoader().recommend(req).subscribe({ reply = it }, { throw it })
            idleUntil { reply != null }
            // The rejection arrives through onNext as a normal body with code 1, not as a
            // transport error.
            assertEquals(1, reply!!.code)
            assertEquals("sign error", reply!!.message)

            // The same rejection on the recommend screen must show the error footer with a retry
            // button, keep the list empty and leave no dialog showing.
            val rec = frag<RecommendFragment>(main())
            idleUntil { rec.rv.text(R.id.tvRetry) != null }
            assertEquals("网络出错了", rec.rv.text(R.id.tvErrMsg))
            assertTrue(rec.items.isEmpty())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun serverDownShowsNetErrAndRetryReloadsPageOne() {
        startApiServer().stop() // the app now points at a closed port
        val rec = frag<RecommendFragment>(main())
        // The failure shows the retry footer inside the list rather than a dialog.
        idleUntil { rec.rv.text(R.id.tvRetry) != null }
        assertEquals("网络出错了", rec.rv.text(R.id.tvErrMsg))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val retry = rec.rv.findViewById<TextView>(R.id.tvRetry)!!
        withServer {
            // Retry must fetch page 1 again: ids 101..112 and curPage 2 match a fresh first page,
            // not a second one.
            retry.performClick()
            idleUntil { rec.items.isNotEmpty() }
            assertEquals((101..112).map { "$it" }, rec.items.map { it.id })
            assertEquals(2, rec.curPage)
            // Extra idling lets the footer rebind, after which the retry view is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertNull(rec.rv.text(R.id.tvRetry))
        }
    }
}
