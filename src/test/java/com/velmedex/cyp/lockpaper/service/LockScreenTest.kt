/*
 * Robolectric tests that start the lock-screen app's services the way the system would and check
 * what appears: windows on the shadow WindowManager, services and activities the shadow
 * application records as started or stopped, and events posted on EventBus. The start and listener
 * helpers create a service through a ServiceController and push a teardown action onto cleanup,
 * which tearDown runs in reverse order. A service that stopped itself is destroyed by stopAsSystem
 * and added to stopped, so its cleanup action skips a second destroy. Settings are saved through
 * the utils extensions on app before the service they affect is started. The swipe, install and
 * notice helpers build the touch, package and notification input.
 */
package com.velmedex.cyp.lockpaper.service

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.service.notification.StatusBarNotification
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.MainActivity
import com.velmedex.cyp.lockpaper.domain.PwdInfo
import com.velmedex.cyp.lockpaper.event.MyNoticeListEvent
import com.velmedex.cyp.lockpaper.idleUntil
import com.velmedex.cyp.lockpaper.utils.*
import com.velmedex.cyp.lockpaper.widget.GesPwdView
import com.velmedex.cyp.lockpaper.widget.GestureView
import com.velmedex.cyp.lockpaper.widget.LockLayout
import com.velmedex.cyp.lockpaper.widget.NumPwdView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration
import java.util.GregorianCalendar

/** Collects the notice lists the listener posts. */
class NoticeCatcher {
    /**
     * Events in arrival order; tests read its size and its last element.
     */
    val got = mutableListOf<MyNoticeListEvent>()
    /**
     * EventBus's default POSTING mode calls this on the posting thread, so an event is already in
     * got when the post returns.
     */
    @Subscribe
    fun on(e: MyNoticeListEvent) {
        got += e
    }
}

/** The lock screen's services, started as the system starts them; the screen is 360 x 740 px. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-mdpi")
class LockScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Undo actions added by start, listener and the EventBus registration; later additions are
     * undone first.
     */
    private val cleanup = mutableListOf<() -> Unit>()

    @After
    fun tearDown() = cleanup.reversed().forEach { it() }

    /**
     * The main looper is paused in Robolectric; this moves its clock forward by ms (100 by
     * default) and runs the tasks that fall due, including delayed ones.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Calls create, then onStartCommand with flags 0 and startId 1, and idles so that work posted
     * during start runs before the test looks.
     */
    private fun <T : Service> start(cls: Class<T>, intent: Intent? = null): ServiceController<T> =
            Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { c ->
                cleanup += { if (c !in stopped) c.destroy() }
                idle()
            }

    /**
     * Initialized with the instance, before any test runs, so the cleanup lambdas in start can
     * read it even though it is declared after start.
     */
    private val stopped = mutableSetOf<ServiceController<*>>()

    /** The service stopped itself; the system then destroys it. */
    private fun ServiceController<*>.stopAsSystem() {
        // Fails the test unless the service called stopSelf.
        assertTrue(shadowOf(get()).isStoppedBySelf)
        destroy()
        stopped += this
    }

    /** The app's windows now on screen, bottom first. */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
            .views.filter { it.isAttachedToWindow }.distinct()

    /** A finger down at (x, y), moved by (dx, dy), lifted; then the slide animation runs. */
    private fun swipe(v: View, dx: Float, dy: Float, x: Float = 180f, y: Float = 700f, atMove: () -> Unit = {}) {
        // Down and event times are both 0; the event goes straight to the view and is recycled
        // after dispatch.
        fun send(a: Int, ex: Float, ey: Float) = MotionEvent.obtain(0, 0, a, ex, ey, 0).let { v.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, x, y)
        send(MotionEvent.ACTION_MOVE, x + dx, y + dy)
        // Runs between move and release, so a test can check the window mid-drag, before the
        // release decides between unlock and spring-back.
        atMove()
        send(MotionEvent.ACTION_UP, x + dx, y + dy)
        idle(400)
    }

    /**
     * Packages installed with the same sig get equal signatures: "android", systemui and telecom
     * all pass "platform", while "com.chat" is signed with its own name.
     */
    private fun install(pkg: String, sig: String = pkg) = shadowOf(app.packageManager).run {
        installPackage(PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(Signature(sig.toByteArray()))
            applicationInfo = ApplicationInfo().also { it.packageName = pkg }
        })
        setApplicationIcon(pkg, ColorDrawable())
    }

    /**
     * Title or text may be null; the content intent's action is what a test later reads from
     * nextStartedActivity to tell which notice was opened.
     */
    private fun notice(title: String?, text: String?, whenMs: Long = 0, action: String = "open") =
            Notification.Builder(app, "c").setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
                    .setWhen(whenMs).setContentIntent(PendingIntent.getActivity(app, 0, Intent(action), PendingIntent.FLAG_IMMUTABLE)).build()

    /** Starts the notification listener as the system binds it. */
    private fun listener(): MyNotificationListenerService =
            Robolectric.buildService(MyNotificationListenerService::class.java).create().bind().also { c ->
                cleanup += { c.unbind().destroy() }
            }.get()

    /**
     * Rows not bound to a holder make the !! throw, so every row must be laid out before this is
     * called.
     */
    private fun rows(root: View): List<View> {
        val rv = root.v<RecyclerView>(R.id.rv)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * A missing id throws here instead of returning null, failing the test at the lookup.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    private fun View.text(id: Int) = v<TextView>(id).text.toString()

    @Test
    fun screenOffStartsLockWindowOnlyWithLockOn() {
        val trace = start(TraceService::class.java).get()
        assertEquals(132, shadowOf(trace).lastForegroundNotificationId)
        // Lock status has not been saved yet, so screen off starts no service.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertNull(shadowOf(app).peekNextStartedService())

        val paper = File(app.filesDir, "lock.png")
        // Copies the red.png test resource into the files folder and saves its path as the lock
        // paper.
        javaClass.getResourceAsStream("/apiserver/img/red.png").use { paper.outputStream().use { o -> it.copyTo(o) } }
        app.saveLockUrl(paper.path)
        app.saveLockLayout(4)
        app.saveLockStatus(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        // The intent is popped off the started list and handed to start, just as the system would
        // deliver it to LockService.
        val intent = shadowOf(app).nextStartedService
        assertEquals(LockService::class.java.name, intent.component!!.className)

        val lock = start(LockService::class.java, intent).get()
        assertEquals(13123, shadowOf(lock).lastForegroundNotificationId)
        val win = windows().single()
        assertSame(lock.lockView, win)
        val lp = win.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.width)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lp.height)
        // The qualifiers give 740 dp at mdpi, where 1 dp is 1 px, so a MATCH_PARENT window is 740
        // px tall.
        assertEquals(740, win.height)
        // The LockLayout is the container's last child, drawn above the others.
        assertTrue(lock.lockContainer!!.getChildAt(lock.lockContainer!!.childCount - 1) is LockLayout)
        assertNotNull(win.v<View>(R.id.clockView))
        // Polls the looper until the container's background turns into a bitmap, instead of
        // checking once.
        idleUntil { lock.lockContainer!!.background is BitmapDrawable }
    }

    @Test
    fun swipeInSavedDirectionUnlocks() {
        // With direction 0 saved, a leftward swipe unlocks and the left-swipe hint is shown.
        app.saveUnlockDirect(0)
        val lock = start(LockService::class.java)
        val win = windows().single()
        swipe(win, -200f, 0f) {
            // During the drag the window follows the finger: dx is -200, so x is -200.
            assertEquals(-200f, win.x)
            assertEquals(View.VISIBLE, win.v<View>(R.id.slideView).visibility)
            assertEquals("向左滑动解锁", win.text(R.id.tvDir))
        }
        lock.stopAsSystem()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun swipeUnlocksFromATenthOfTheHeight() {
        val lock = start(LockService::class.java)
        val win = windows().single()
        // 740 / 10 gives 74 px.
        val tenth = win.height / 10f
        // 72 px up is under the tenth: the window springs back to y 0, the slide hint goes, and
        // the service keeps running.
        swipe(win, 0f, -(tenth - 2))
        assertEquals(0f, win.y)
        assertEquals(View.GONE, win.v<View>(R.id.slideView).visibility)
        assertFalse(shadowOf(lock.get()).isStoppedBySelf)
        // 76 px up is past the tenth, so the service stops itself.
        swipe(win, 0f, -(tenth + 2))
        lock.stopAsSystem()
    }

    /** Posts one chat notification through the listener; returns its row on the lock window. */
    private fun chatOnLock(lock: LockService): Pair<MyNotificationListenerService, View> {
        install("com.chat")
        val ls = listener()
        // Calendar months start at zero, so month 2 shows as 03 in the row's time text.
        val whenMs = GregorianCalendar(2024, 2, 5, 7, 9).timeInMillis
        // Only added to the shadow's active list, with no onNotificationPosted call; the row
        // appears after a second of idling.
        shadowOf(ls).addActiveNotification("com.chat", 1, notice("Ann", "[3条]hello", whenMs, "chat.OPEN"))
        idle(1000)
        return ls to rows(lock.lockView!!).single()
    }

    @Test
    fun numberPasswordUnlocksAndOpensPendingNotice() {
        // Type 1 with code "1234"; the test expects a NumPwdView window.
        PwdInfo(1, "1234").save()
        val lock = start(LockService::class.java)
        // Windows are bottom first, so the password view lies under the lock window.
        val (pwd, win) = windows()
        pwd as NumPwdView
        fun type(digits: String) {
            val rv = pwd.v<RecyclerView>(R.id.rv)
            // Keys '1' to '9' sit at positions 0 to 8 and '0' at position 10; for example '4' taps
            // position 3.
            digits.forEach { d -> rv.findViewHolderForAdapterPosition(if (d == '0') 10 else d - '1')!!.itemView.v<View>(R.id.tvNum).performClick() }
            idle(200)
        }
        // A 300 px upward swipe is past 74 px, so the lock window hides and the password view
        // shows.
        swipe(win, 0f, -300f)
        assertEquals(View.GONE, win.visibility)
        type("9999")
        assertEquals("密码不正确,请重新输入", pwd.text(R.id.tvHInt))
        // The back button brings the lock window back.
        pwd.v<View>(R.id.imgBack).performClick()
        assertEquals(View.VISIBLE, win.visibility)

        // With a password set, tapping a notice's content shows the password view rather than
        // opening the notice.
        chatOnLock(lock.get()).second.v<View>(R.id.left).performClick()
        assertEquals(View.GONE, win.visibility)
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The right code unlocks and only then starts the notice's activity, with action
        // chat.OPEN.
        type("1234")
        assertEquals("chat.OPEN", shadowOf(app).nextStartedActivity.action)
        lock.stopAsSystem()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun gesturePasswordUnlocksAlsoWhenTheNoticeIntentWasCancelled() {
        // Type 2 with dots "0125"; the test expects a GesPwdView window.
        PwdInfo(2, "0125").save()
        val lock = start(LockService::class.java)
        val (pwd, win) = windows()
        val gv = (pwd as GesPwdView).v<GestureView>(R.id.gv)
        fun draw(dots: String) {
            // r is width / 9 and step is the gap between dot centres; with a width of 360, r is
            // 40, step is (360 - 240) / 2 + 80 = 140, and centres fall at 40, 180 and 320.
            val r = gv.width / 9f
            val step = (gv.width - 6 * r) / 2 + 2 * r
            dots.forEachIndexed { i, c ->
                val n = c - '0'
                // Action 0 is ACTION_DOWN for the first dot and 2 is ACTION_MOVE for the rest; dot
                // n sits in column n % 3 and row n / 3, so 5 is column 2, row 1.
                val e = MotionEvent.obtain(0, 0, if (i == 0) 0 else 2, r + step * (n % 3), r + step * (n / 3), 0)
                gv.dispatchTouchEvent(e)
            }
            // Lifting the finger ends the pattern; the up position plays no part.
            gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        }
        swipe(win, 0f, -300f)
        // "0124" differs from the saved "0125" only in its last dot.
        draw("0124")
        assertEquals("图案不正确,请重新输入", pwd.text(R.id.tvHInt))
        assertFalse(shadowOf(lock.get()).isStoppedBySelf)
        pwd.v<View>(R.id.imgBack).performClick()
        // The app behind the tapped notice cancels its intent before the pattern is drawn.
        chatOnLock(lock.get()).second.v<View>(R.id.left).performClick()
        // The service's pending notice intent is cancelled before the right pattern is drawn; the
        // service must still stop itself.
        lock.get().pendingIntent!!.cancel()
        draw("0125")
        lock.stopAsSystem()
    }

    @Test
    fun noticesShowOnLockScreenWithSwipeActions() {
        app.saveLockLayout(4)
        val lock = start(LockService::class.java)
        val (ls, row) = chatOnLock(lock.get())
        // Binding the listener starts TraceService.
        assertEquals(TraceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // layout_1 with the notices takes the place of the chosen layout
        assertNull(lock.get().lockView!!.findViewById(R.id.clockView))
        // A row shows the title, the post time as month-day hour:minute, and the text.
        assertEquals(listOf("Ann", "03-05 07:09", "[3条]hello"),
                listOf(R.id.tvNoticeMain, R.id.tvNoticeTime, R.id.tvNoticeContent).map { row.text(it) })

        // With the screen off, a new post must take a wake lock.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        shadowOf(ls).addActiveNotification("com.chat", 2, notice("Bob", "hi"))
        val bobSbn = ls.activeNotifications[1]
        // Calls the system callback directly for the notice just added, which is second in the
        // active list.
        ls.onNotificationPosted(bobSbn)
        idle()
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        val bob = rows(lock.get().lockView!!)[1]
        assertEquals("Bob", bob.text(R.id.tvNoticeMain))
        // The row's right button cancels Bob's notice, leaving only id 1 active.
        bob.v<View>(R.id.right).performClick()
        assertEquals(listOf(1), ls.activeNotifications.map { it.id })
        // The removal callback drops Bob's row, leaving one.
        ls.onNotificationRemoved(bobSbn)
        idle()

        // With no password set, tapping the content opens the notice straight away.
        rows(lock.get().lockView!!).single().v<View>(R.id.left).performClick()
        assertEquals("chat.OPEN", shadowOf(app).nextStartedActivity.action)
        lock.stopAsSystem()

        // A listener bound again while TraceService runs does not start it twice.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
                .also { it.service = ComponentName(app, TraceService::class.java) }))
        listener()
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun noticeFilterDropsOwnSystemAndIncompleteNotices() {
        install("android", "platform")
        install("com.android.systemui", "platform")
        install("com.android.server.telecom", "platform")
        install("com.chat")
        val catcher = NoticeCatcher()
        EventBus.getDefault().register(catcher)
        cleanup += { EventBus.getDefault().unregister(catcher) }
        val ls = listener()
        val add = { pkg: String, id: Int, n: Notification -> shadowOf(ls).addActiveNotification(pkg, id, n) }
        add("com.chat", 1, notice("Ann", "hi"))
        add("com.chat", 2, notice("Ann", null))
        add("com.chat", 3, notice(null, "hi"))
        add("com.android.systemui", 1, notice("USB", "charging"))
        add("com.android.server.telecom", 1, notice("Call", "missed"))
        add(app.packageName, 1, notice("Lock", "on"))
        idle(1000)
        // Of the first batch only chat 1 (title and text) and telecom pass; chat 2 lacks text,
        // chat 3 lacks a title, systemui and the app's own notice are dropped, and telecom passes
        // despite its platform signature.
        assertEquals(listOf("com.chat", "com.android.server.telecom"), catcher.got.single().notices.map { it.packageName })
        // The first batch does not light the screen.
        assertFalse(catcher.got.single().lightScreen)

        val sbn = ls.activeNotifications.associateBy { it.packageName + it.id }
        // Posts from the app itself and from systemui produce no event.
        ls.onNotificationPosted(sbn.getValue(app.packageName + 1))
        ls.onNotificationPosted(sbn.getValue("com.android.systemui1"))
        assertEquals(1, catcher.got.size)
        // A chat post lights the screen, even though chat 2 has no text.
        ls.onNotificationPosted(sbn.getValue("com.chat2"))
        assertTrue(catcher.got.last().lightScreen)
        // With the message warning off, a removal still sends a new list.
        app.saveIsOpenMsgWarning(false)
        ls.onNotificationRemoved(sbn.getValue("com.chat1"))
        assertEquals(2, catcher.got.size)
    }

    @Test
    fun protectModeShowsOnlyTheUnreadCount() {
        install("com.chat")
        val ls = listener()
        // Four notices with ids 0 to 3; only the first starts with "[3条]".
        listOf("[3条]hello", "hello", "]hello", "hi]there").forEachIndexed { i, t -> shadowOf(ls).addActiveNotification("com.chat", i, notice("Ann", t)) }
        // Its app was uninstalled after posting it.
        shadowOf(ls).addActiveNotification("com.gone", 9, notice("Bob", "bye"))
        fun contents(protect: Boolean): List<String> {
            app.saveIsMsgProtect(protect)
            val l = LockLayout(app, R.layout.layout_1)
            l.setNoticeList(ls.activeNotifications.toList())
            // Measured and laid out at the screen size so the RecyclerView binds a holder for
            // every row before rows reads them.
            l.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(740, View.MeasureSpec.EXACTLY))
            l.layout(0, 0, 360, 740)
            return rows(l).map { it.text(R.id.tvNoticeContent) }
        }
        // In protect mode "[3条]" gives 3 unread, while every other text, including "]hello",
        // "hi]there" and the uninstalled app's notice, counts as 1.
        assertEquals(listOf("3条未读消息", "1条未读消息", "1条未读消息", "1条未读消息", "1条未读消息"), contents(true))
        assertEquals(listOf("[3条]hello", "hello", "]hello", "hi]there", "bye"), contents(false))
    }

    @Test
    fun ringingStopsLockAndCallEndRestartsIt() {
        app.saveLockStatus(true)
        start(TraceService::class.java)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // IDLE with no call before it starts nothing.
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertNull(shadowOf(app).peekNextStartedService())
        // An incoming call stops LockService.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(LockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // IDLE after ringing starts LockService again.
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(LockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun mainSchedulesPeriodicJobThatTogglesListener() {
        // Starting MainActivity starts JobHandleService, which schedules the job.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        assertEquals(JobHandleService::class.java.name, intent.component!!.className)
        val job = start(JobHandleService::class.java, intent).get()
        val js = app.getSystemService(JobScheduler::class.java)!!
        val info = js.allPendingJobs.single()
        // A single job, periodic and persisted across reboots, aimed at JobHandleService.
        assertTrue(info.isPeriodic && info.isPersisted)
        assertEquals(JobHandleService::class.java.name, info.service.className)

        val params = JobParameters(null, null, info.id, PersistableBundle(), null, null, 0, false, false, false, null, null, null)
        val cn = ComponentName(app, MyNotificationListenerService::class.java)
        // false tells the scheduler that no work is left running; the listener component is
        // enabled afterwards.
        assertFalse(job.onStartJob(params))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(cn))
        // By JobService rules, true asks for the job to be rescheduled.
        assertTrue(job.onStopJob(params))
        // A second start command leaves one job with the same id, not a duplicate.
        job.onStartCommand(intent, 0, 2)
        assertEquals(info.id, js.allPendingJobs.single().id)
    }
}
