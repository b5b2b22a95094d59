/*
 * Robolectric tests cover lock mode, the second MainActivity that the wallpaper MainActivity
 * starts from btnLock. They check its tabs for layouts, password and settings, the LayoutActivity
 * editor, the help screen and the InitSettingActivity checklist. The helpers come from
 * PasswordTest.kt: each click is followed by a short main-looper idle, and started() removes the
 * next started Intent, so every navigation is asserted before the target is built from that
 * Intent. The test instance also subscribes to EventBus to count LayoutChangeEvent posts and
 * unregisters after each test.
 */
package com.velmedex.cyp.lockpaper.lockmode

import android.app.NotificationManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.rey.material.widget.Switch
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.*
import com.velmedex.cyp.lockpaper.event.LayoutChangeEvent
import com.velmedex.cyp.lockpaper.fragment.*
import com.velmedex.cyp.lockpaper.idleUntil
import com.velmedex.cyp.lockpaper.widget.*
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.*

@RunWith(RobolectricTestRunner::class)
class LockModeTest {
    // Number of LayoutChangeEvent deliveries; it only grows in a test that registers this
    // instance.
    private var events = 0
    // EventBus's default POSTING mode runs this on the posting thread.
    @Subscribe fun on(e: LayoutChangeEvent) { events++ }
    // Guarded because only some tests register.
    @After fun tearDown() { if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this) }

    // Calls the key handler directly; the action value 0 is ACTION_DOWN.
    private fun MainActivity.back() = onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(0, KeyEvent.KEYCODE_BACK))
    // The layout list sits in the pager's current page, found by id under the pager.
    private fun MainActivity.rv() = pager.v(R.id.rv) as RecyclerView
    // Scrolls and idles first because findViewHolderForAdapterPosition returns null for rows that
    // are not laid out, and the !! would then throw.
    private fun MainActivity.item(i: Int) = rv().run { scrollToPosition(i); idle(); findViewHolderForAdapterPosition(i)!!.itemView }
    // Positions among the ten rows whose check mark is visible, e.g. [0] before any layout is
    // saved.
    private fun MainActivity.checked() = (0..9).filter { item(it).v(R.id.imgCheck).visibility == View.VISIBLE }
    // A row click must start LayoutActivity; open asserts that and builds it.
    private fun MainActivity.layout(i: Int) = item(i).performClick().let { open<LayoutActivity>(started()).get() }

    // Lock mode opens as a second MainActivity with its own tabs and selected lock button. btnWall
    // finishes only lock mode. Back finishes lock mode, but in wallpaper mode it moves the task to
    // the back instead of finishing.
    @Test
    fun lockModeOpensOverWallpaperModeAndReturns() {
        val wall = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wall.click(R.id.btnLock)
        val lock = open<MainActivity>(started()).get()
        assertEquals(listOf("布局", "密码", "设置"), listOf(lock.tvRecommend, lock.tvClassify, lock.tvMine).map { it.text.toString() })
        // instantiateItem returns each tab's fragment, compared by class.
        assertEquals(listOf(LayoutFragment::class, PwdFragment::class, SettingFragment::class),
                (0..2).map { lock.pager.adapter!!.instantiateItem(lock.pager, it)::class })
        assertTrue(lock.btnLock.isSelected && !lock.btnWall.isSelected)
        assertEquals(R.mipmap.tab_lock, shadowOf(lock.imgLock.drawable).createdFromResId)
        assertEquals(Color.parseColor("#803AFC"), lock.tvLock.currentTextColor)
        lock.click(R.id.btnWall)
        assertTrue(lock.isFinishing && !wall.isFinishing)
        val lock2 = wall.click(R.id.btnLock).let { open<MainActivity>(started()).get() }
        lock2.back(); wall.back()
        assertTrue(lock2.isFinishing && !wall.isFinishing && shadowOf(wall).isTaskMovedToBack)
    }

    @Test
    fun helpOpensFromTvHelpAndBackCloses() {
        val help = Robolectric.buildActivity(MainActivity::class.java).setup().get().click(R.id.tvHelp)
                .let { open<HelpActivity>(started()).get() }
        help.click(R.id.btnBack)
        assertTrue(help.isFinishing)
    }

    // Ten layouts, with layout 0 checked at first. The date texts in the layouts follow today's
    // date in English formats. Saving layout 2 with a lock_paper picture shows the success toast,
    // posts one event and moves the check to row 2.
    @Test
    fun layoutsShowFilledAndTheChosenOneIsChecked() {
        val main = lockMain(0).get()
        assertEquals(10 to listOf(0), main.rv().adapter!!.itemCount to main.checked())
        // Today's date in the given pattern, e.g. MMMM d gives the full month name and the day
        // without a leading zero.
        fun f(p: String) = SimpleDateFormat(p, Locale.ENGLISH).format(Date())
        val texts = mapOf(R.id.tvDate2 to f("MMMM d"), R.id.tvWeek2 to f("EEEE"), R.id.tvDate4 to f("MMMd · EEE"),
                R.id.tvWeek7 to f("EEEE"), R.id.tvDate7 to f("MMMM d"), R.id.tvMonth8 to f("MMM"), R.id.tvDay8 to f("d"),
                R.id.tvDate10 to f("MMMd · EEE"))
        val shown = mutableMapOf<Int, String>()
        for (i in 0..9) {
            val lockLayout = (main.layout(i).v(R.id.layoutContainer) as ViewGroup).getChildAt(0) as LockLayout
            // The ids are looked up in every layout, so each expected id must occur in at least
            // one of them. A layout that repeats an id overwrites the value with the same date
            // text.
            texts.keys.mapNotNull { lockLayout.findViewById<TextView>(it) }.forEach { shown[it.id] = it.text.toString() }
        }
        assertEquals(texts, shown)

        // A project drawable, resolved against the test working directory, is copied to the cache
        // and its path stored as lock_paper, which LayoutActivity loads as its background.
        val paper = File(app.cacheDir, "lock.png").apply { writeBytes(File("src/main/res/mipmap-xxhdpi/layout1.png").readBytes()) }
        prefs.edit().putString("lock_paper", paper.path).apply()
        EventBus.getDefault().register(this)
        val act = main.layout(2)
        // The background loads asynchronously; saving must wait for it.
        idleUntil { act.v(R.id.layoutContainer).background is BitmapDrawable }
        act.click(R.id.btnSet)
        // One event and the check now on row 2, read back through the still-open lock activity.
        assertEquals(listOf("锁屏布局设置成功", 1, listOf(2)), listOf(toast(), events, main.checked()))
        act.click(R.id.btnBack)
        assertTrue(act.isFinishing)
    }

    // Saving the layout already chosen still shows the success toast but posts no event.
    @Test
    fun layoutSaveWithoutChangePostsNoEvent() {
        val main = lockMain(0).get()
        EventBus.getDefault().register(this)
        main.layout(0).click(R.id.btnSet)
        assertEquals(listOf("锁屏布局设置成功", 0, listOf(0)), listOf(toast(), events, main.checked()))
    }

    // Layouts 0, 2, 5 and 8 start with the add-text button visible and the text hidden. Text
    // entered on layout 0 is stored under the text pref, replaces the button, prefills the edit
    // dialog and appears in layout 5's vertical text view.
    @Test
    fun textIsAddedShownAndEditedOnTextLayouts() {
        val main = lockMain(0).get()
        for ((i, ids) in mapOf(2 to (R.id.btnAddText3 to R.id.tvText3), 5 to (R.id.btnAddText6 to R.id.tvText6),
                8 to (R.id.btnAddText9 to R.id.tvText9), 0 to (R.id.btnAddText to R.id.tvText))) {
            val act = main.layout(i)
            assertEquals(View.VISIBLE to View.GONE, act.v(ids.first).visibility to act.v(ids.second).visibility)
        }
        val act = main.layout(0)
        // First pass adds text from the button with an empty dialog; the second taps the text and
        // finds hello prefilled.
        for ((id, text) in listOf(R.id.btnAddText to "hello", R.id.tvText to "你好世界")) {
            act.click(id)
            val et = act.dialog().v(R.id.etText) as EditText
            assertEquals(if (id == R.id.tvText) "hello" else "", et.text.toString())
            et.setText(text)
            // The dialog applies its result through posted work, so idle before reading back.
            act.dialog().v(R.id.btnComplete).performClick(); idle()
            assertEquals(listOf(text, View.GONE, text), listOf(prefs.getString("text", null), act.v(R.id.btnAddText).visibility, act.text(R.id.tvText)))
        }
        val vertical = main.layout(5).v(R.id.tvText6) as TextViewVertical
        assertEquals(View.VISIBLE to "你好世界", vertical.visibility to vertical.text)
    }

    // Order matters: states() lists the four checked flags, then the enabled flags of the last
    // three, seven booleans in all.
    private val switches = listOf(R.id.swOpenLock, R.id.swOpenMsg, R.id.swMsgProtect, R.id.swScreenOn)
    private fun MainActivity.sw(id: Int) = v(id) as Switch
    // E.g. [false, false, true, true, false, false, false]: lock and message off, protection and
    // screen-on checked, the other three switches disabled.
    private fun MainActivity.states() = switches.map { sw(it).isChecked } + switches.drop(1).map { sw(it).isEnabled }
    private fun MainActivity.toggleLock() = sw(R.id.swOpenLock).toggle().also { idle() }
    private fun grantListenerAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/com.velmedex.cyp.lockpaper.service.MyNotificationListenerService")
    // The next started page as a class name, or as its action for implicit intents; null when
    // nothing started.
    private fun page(): String? = started().let { it?.component?.className ?: it?.action }
    private val details = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    private val removeLock = "com.android.settings.ChooseLockGeneric"

    // Saved switch states are restored. Turning lock on enables the other switches, and each
    // toggle is stored under its key and read back by a fresh activity. The buttons open system
    // pages; the notification button toasts while notifications are on and opens app details once
    // they are off.
    @Test
    fun settingsAreRestoredSavedAndOpenSystemPages() {
        prefs.edit().putBoolean("is_open_msg", false).putBoolean("is_open_msg_protect", true).putBoolean("has_init", true).apply()
        grantListenerAccess()
        val main = lockMain(2).get()
        assertEquals(listOf(false, false, true, true, false, false, false), main.states())
        // With access and has_init set, turning lock on saves lock_status, enables the other three
        // and starts no page.
        main.toggleLock()
        assertEquals(listOf(true, false, true, true, true, true, true), main.states())
        assertEquals(true to null, prefs.getBoolean("lock_status", false) to page())
        for ((id, key) in listOf(R.id.swOpenMsg to "is_open_msg", R.id.swMsgProtect to "is_open_msg_protect", R.id.swScreenOn to "is_screen_on")) {
            main.sw(id).toggle(); idle()
            // The default is the opposite of the switch, so the check fails if the key was never
            // written.
            assertEquals(main.sw(id).isChecked, prefs.getBoolean(key, !main.sw(id).isChecked))
        }
        // A new lock MainActivity shows the toggled values.
        assertEquals(listOf(true, true, false, false, true, true, true), lockMain(2).get().states())

        main.click(R.id.btnCloseLock)
        assertEquals(removeLock, page())
        main.click(R.id.btnOpenFloat)
        assertEquals(details, started()!!.also { assertEquals("package:" + app.packageName, it.dataString) }.action)
        main.click(R.id.btnOpenNotification)
        assertEquals("通知已开启" to null, toast() to page())
        // With notifications turned off, the same button now opens the app details page.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        main.click(R.id.btnOpenNotification)
        assertEquals(details, page())
    }

    // The lock switch stays off unless listener access and has_init are both present. Each attempt
    // gives the same states, a stored lock_status of false and the InitSettingActivity page.
    @Test
    fun lockSwitchNeedsListenerAccessAndFinishedSetup() {
        // lock_status is read with default true, so the false in refused must have been stored.
        fun tryLock() = lockMain(2).get().run { toggleLock(); states() + prefs.getBoolean("lock_status", true) + page() }
        val refused = listOf(false, true, false, true, false, false, false, false, InitSettingActivity::class.java.name)
        assertEquals(refused, tryLock())
        prefs.edit().putBoolean("has_init", true).apply()
        assertEquals(refused, tryLock())
        prefs.edit().putBoolean("has_init", false).apply()
        grantListenerAccess()
        assertEquals(refused, tryLock())
    }

    // Turning lock on without setup opens the checklist. Its buttons open system pages, or toast
    // once the permission is present. has_init is still false before Complete and true after the
    // activity is destroyed.
    @Test
    fun setupChecklistOpensSystemPagesAndIsSavedOnLeaving() {
        val main = lockMain(2).get()
        main.toggleLock()
        val setup = open<InitSettingActivity>(started())
        val act = setup.get()
        act.click(R.id.btnFloatWindow)
        assertEquals(details, page())
        act.click(R.id.btnCloseLock)
        assertEquals(removeLock, page())
        act.click(R.id.btnOpenMsg)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", page())
        grantListenerAccess()
        // After access is granted, the same button toasts instead of opening the listener
        // settings.
        act.click(R.id.btnOpenMsg)
        assertEquals("已开启消息通知", toast())
        act.click(R.id.btnNotification)
        assertEquals(listOf("通知已开启", null, false), listOf(toast(), page(), prefs.getBoolean("has_init", false)))
        act.click(R.id.btnComplete)
        assertTrue(act.isFinishing)
        // has_init is only checked after teardown.
        setup.pause().stop().destroy()
        assertTrue(prefs.getBoolean("has_init", false))
    }
}
