/*
 * Robolectric tests walk the password tab of lock mode: choosing a number, gesture or no password,
 * changing the old one, and the colour and slide-direction options. Results are checked through
 * the LitePal PwdInfo row and SharedPreferences. The top-level helpers are shared with
 * LockModeTest; lockMain opens wallpaper mode, taps btnLock, builds lock mode from the started
 * Intent and selects a tab. In the test class, tap resumes that page, clicks and returns the
 * started Intent, and screen checks the Intent's single int extra and builds the password
 * activity. type and draw then feed its keypad RecyclerView or GestureView.
 */
package com.velmedex.cyp.lockpaper.lockmode

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.*
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.*
import android.widget.*
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.*
import com.velmedex.cyp.lockpaper.adapter.PwdNumAdapter
import com.velmedex.cyp.lockpaper.domain.PwdInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Helpers shared by the lock mode tests
val app get() = RuntimeEnvironment.getApplication()!!
/**
 * Private (mode 0) preference file named constants, where the lock settings are read back.
 */
val prefs get() = app.getSharedPreferences("constants", 0)!!
/**
 * Runs main-looper tasks due within the next 200 ms, enough for the work a click posts.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
/**
 * Removes and returns the next started Intent, so successive calls see starts in order.
 */
fun started(): Intent? = shadowOf(app).nextStartedActivity
fun toast(): String? = ShadowToast.getTextOfLatestToast()
/**
 * The stored row as (pwdType, pwd), or null when none exists; the tests see 0 after no password, 1
 * for number and 2 for gesture.
 */
fun saved() = LitePal.findFirst(PwdInfo::class.java)?.let { it.pwdType to it.pwd }
fun Activity.v(id: Int): View = findViewById<View>(id)!!
fun View.v(id: Int): View = findViewById<View>(id)!!
fun Activity.text(id: Int) = (v(id) as TextView).text.toString()
fun Activity.click(id: Int) = v(id).performClick().also { idle() }
/**
 * Root view of the one added DialogFragment; single fails if none or several are added.
 */
fun FragmentActivity.dialog() = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single { it.isAdded }.view!!
/**
 * Asserts the Intent targets T before building, so a null Intent fails here.
 */
inline fun <reified T : Activity> open(intent: Intent?) = assertEquals(T::class.java.name, intent?.component?.className)
        .let { Robolectric.buildActivity(T::class.java, intent).setup().also { idle() } }
// Wallpaper MainActivity, btnLock, then the lock one on tab page 0 布局, 1 密码, 2 设置
fun lockMain(page: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get().click(R.id.btnLock)
        .let { open<MainActivity>(started()) }.also { it.get().click(listOf(R.id.tvRecommend, R.id.tvClassify, R.id.tvMine)[page]) }

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    /**
     * Created on first use, so each test gets its own lock mode on tab 1.
     */
    private val main by lazy { lockMain(1) }
    // Resumes the password page (as after a password screen), taps, returns what it started
    private fun tap(id: Int) = main.apply { pause().resume(); idle() }.get().click(id).let { started() }
    /**
     * Password screens carry exactly one int extra; single() fails if there are more.
     */
    private fun mode(i: Intent) = i.extras!!.getInt(i.extras!!.keySet().single())
    /**
     * E.g. screen<NumPwdActivity>(R.id.btnPwdNum, 3) asserts mode 3, then builds and returns the
     * activity.
     */
    private inline fun <reified T : Activity> screen(id: Int, m: Int) = tap(id)!!.let { assertEquals(m, mode(it)); open<T>(it).get() }
    private fun Activity.switch() = (v(R.id.swBtn) as SwitchCompat).apply { performClick(); idle() }
    private fun keypad(a: Activity) = (a.v(R.id.rv) as RecyclerView).adapter as PwdNumAdapter
    /**
     * The next start must target cls; returns its extras.
     */
    private fun next(cls: Class<*>) = started()!!.also { assertEquals(cls.name, it.component!!.className) }.extras!!

    // Keypad taps: digits, '<' = delete
    private fun Activity.type(keys: String) {
        // Digits 1 to 9 sit at positions 0 to 8, 0 at 10 and delete at 11, so '5' maps to '5' -
        // '1' = 4; position 9 is never typed.
        for (c in keys) (v(R.id.rv) as RecyclerView).findViewHolderForAdapterPosition(if (c == '<') 11 else if (c == '0') 10 else c - '1')!!
                .itemView.v(R.id.tvNum).performClick()
        idle()
    }

    // Draws over GestureView's dots 0..8 (row by row), with its geometry
    private fun Activity.draw(dots: String) {
        val gv = v(R.id.gv)
        val r = gv.width / 9f
        // For a width of 900: r = 100 and step = (900 - 600) / 2 + 200 = 350, so dot 5 (column 2,
        // row 1) is touched at (800, 450).
        val step = (gv.width - r * 6) / 2 + r * 2
        fun ev(action: Int, d: Char) = MotionEvent.obtain(0, 0, action, r + step * ((d - '0') % 3), r + step * ((d - '0') / 3), 0)
        // DOWN on the first dot, MOVE across every dot including the first, UP on the last.
        gv.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, dots[0]))
        for (d in dots) gv.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, d))
        gv.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, dots.last()))
        idle()
    }

    /**
     * Number password: set with a confirmation that uses delete, changed after the old one is
     * checked, and handed to the gesture screen after the old one is entered. Then removed, which
     * keeps pwd but saves type 0. Last, the colourful keypad is saved and restored.
     */
    @Test
    fun numberPasswordIsSetChangedSwitchedAndRemoved() {
        var num = screen<NumPwdActivity>(R.id.btnPwdNum, 3)
        num.type("1234")
        assertEquals("再次输入密码", num.text(R.id.tvHInt))
        // 125<34 deletes the 5, leaving 1234, which matches the first entry.
        num.type("125<34")
        num.click(R.id.btnComplete)
        assertEquals(true to (1 to "1234"), num.isFinishing to saved())

        num = screen(R.id.btnChangePwd, 1)
        // The bottom bar stays hidden until the old password is accepted.
        assertEquals("输入旧密码" to View.GONE, num.text(R.id.tvHInt) to num.v(R.id.bottom).visibility)
        num.type("1234")
        assertEquals("输入新密码" to View.VISIBLE, num.text(R.id.tvHInt) to num.v(R.id.bottom).visibility)
        num.type("5678"); num.type("5678")
        num.click(R.id.btnComplete)
        assertEquals(1 to "5678", saved())

        num = screen(R.id.btnPwdGesture, 4)
        num.type("5678")
        // Switching to gesture only forwards to GesturePwdActivity with type 4; no save is
        // asserted yet.
        assertEquals(true to 4, num.isFinishing to next(GesturePwdActivity::class.java).getInt("type"))

        num = screen(R.id.btnNoPwd, 2)
        num.type("5678")
        assertEquals(true to (0 to "5678"), num.isFinishing to saved())

        num = screen(R.id.btnPwdNum, 3)
        assertFalse(keypad(num).isColorful)
        assertTrue(num.switch().isChecked && keypad(num).isColorful && prefs.getBoolean("num_pwd_colorful", false))
        num = screen(R.id.btnPwdNum, 3)
        assertTrue((num.v(R.id.swBtn) as SwitchCompat).isChecked && keypad(num).isColorful)
    }

    /**
     * A mismatched confirmation toasts, returns to the first prompt and saves nothing. A wrong old
     * password toasts and asks again.
     */
    @Test
    fun numberPasswordMismatchAndWrongOldPassword() {
        var num = screen<NumPwdActivity>(R.id.btnPwdNum, 3)
        num.type("1234"); num.type("4321")
        num.click(R.id.btnComplete)
        assertEquals(listOf("两次输入的密码不一致", "输入密码", false, null), listOf(toast(), num.text(R.id.tvHInt), num.isFinishing, saved()))
        num.type("1111"); num.type("1111")
        num.click(R.id.btnComplete)
        assertEquals(1 to "1111", saved())

        num = screen(R.id.btnChangePwd, 1)
        num.type("1112")
        assertEquals("密码错误，请重新输入" to "输入旧密码", toast() to num.text(R.id.tvHInt))
        num.type("1111")
        assertEquals("输入新密码", num.text(R.id.tvHInt))
    }

    /**
     * Gesture counterpart of the number test; switching to number forwards with change_type 3.
     */
    @Test
    fun gesturePasswordIsSetChangedSwitchedAndRemoved() {
        var ges = screen<GesturePwdActivity>(R.id.btnPwdGesture, 4)
        ges.draw("0125")
        assertEquals("再次绘制图案密码", ges.text(R.id.tvHInt))
        ges.draw("0125")
        ges.click(R.id.btnComplete)
        assertEquals(true to (2 to "0125"), ges.isFinishing to saved())

        ges = screen(R.id.btnChangePwd, 1)
        assertEquals("绘制旧图案密码" to View.GONE, ges.text(R.id.tvHInt) to ges.v(R.id.btnComplete).visibility)
        ges.draw("0125")
        assertEquals("绘制图案密码" to View.VISIBLE, ges.text(R.id.tvHInt) to ges.v(R.id.btnComplete).visibility)
        ges.draw("36478"); ges.draw("36478")
        ges.click(R.id.btnComplete)
        assertEquals(2 to "36478", saved())

        ges = screen(R.id.btnPwdNum, 3)
        ges.draw("36478")
        assertEquals(true to 3, ges.isFinishing to next(NumPwdActivity::class.java).getInt("change_type"))

        ges = screen(R.id.btnNoPwd, 2)
        ges.draw("36478")
        assertEquals(true to (0 to "36478"), ges.isFinishing to saved())

        ges = screen(R.id.btnPwdGesture, 4)
        val gv = ges.v(R.id.gv)
        // GestureView keeps isColorful private, so it is read by reflection.
        val colorful = gv.javaClass.getDeclaredField("isColorful").apply { isAccessible = true }
        assertFalse(colorful.getBoolean(gv))
        assertTrue(ges.switch().isChecked && colorful.getBoolean(gv) && prefs.getBoolean("ges_pwd_colorful", false))
    }

    /**
     * Patterns with fewer than 4 dots are refused with a toast at either step, and the prompt
     * stays where it was. A mismatch resets, and a wrong old pattern asks again.
     */
    @Test
    fun shortMismatchedAndWrongOldPatternsAreRefused() {
        var ges = screen<GesturePwdActivity>(R.id.btnPwdGesture, 4)
        ges.draw("012")
        assertEquals("至少连接4个点" to "绘制图案密码", toast() to ges.text(R.id.tvHInt))
        ges.draw("0124")
        // 0124 was accepted as the first drawing; 036 has only 3 dots, so the confirmation step
        // refuses it.
        ges.draw("036")
        assertEquals("至少连接4个点" to "再次绘制图案密码", toast() to ges.text(R.id.tvHInt))
        ges.draw("0125")
        ges.click(R.id.btnComplete)
        assertEquals(listOf("两次绘制图案不一致", "绘制图案密码", null), listOf(toast(), ges.text(R.id.tvHInt), saved()))
        ges.draw("0124"); ges.draw("0124")
        ges.click(R.id.btnComplete)
        assertEquals(2 to "0124", saved())

        ges = screen(R.id.btnChangePwd, 1)
        ges.draw("0125")
        assertEquals("绘制图案错误，请重新绘制" to "绘制旧图案密码", toast() to ges.text(R.id.tvHInt))
        ges.draw("0124")
        assertEquals("绘制图案密码", ges.text(R.id.tvHInt))
    }

    /**
     * Each button's started page, the checked status image and the visibility of the change button
     * follow the stored type. The slide dialog saves unlock_dir as 0 for left and 2 for right, and
     * it highlights the saved direction.
     */
    @Test
    fun passwordPageFollowsSavedTypeAndSavesSlideDirection() {
        // A button's started page becomes the first three letters of the class name plus its mode,
        // e.g. NumPwdActivity with mode 3 gives Num3; null when the button starts nothing.
        fun page(): List<Any?> = listOf(R.id.btnNoPwd, R.id.btnPwdNum, R.id.btnPwdGesture, R.id.btnChangePwd)
                .map { tap(it)?.let { i -> i.component!!.className.substringAfterLast('.').take(3) + mode(i) } } + listOf(
                R.id.imgNoPwdStatus, R.id.imgNumPwdStatus, R.id.imgGesPwdStatus)
                .map { shadowOf((main.get().v(it) as ImageView).drawable).createdFromResId == R.mipmap.pwd_check } +
                main.get().v(R.id.btnChangePwd).visibility
        assertEquals(listOf(null, "Num3", "Ges4", null, true, false, false, View.GONE), page())
        PwdInfo(1, "1234").save()
        assertEquals(listOf("Num2", null, "Num4", "Num1", false, true, false, View.VISIBLE), page())
        // Setting the stored row's type to 2 makes the page treat the password as a gesture.
        LitePal.findFirst(PwdInfo::class.java).apply { pwdType = 2 }.save()
        assertEquals(listOf("Ges2", "Ges3", null, "Ges1", false, false, true, View.VISIBLE), page())

        val lock = main.get()
        assertEquals("向上滑动", lock.text(R.id.tvUnlockDir))
        for ((dir, btn, label) in listOf(Triple(0, R.id.btnLeft, "向左滑动"), Triple(2, R.id.btnRight, "向右滑动"))) {
            lock.click(R.id.btnSlide)
            lock.dialog().v(btn).performClick(); idle()
            assertTrue(lock.supportFragmentManager.fragments.none { it.isAdded && it is DialogFragment })
            assertEquals(listOf(label, label + "解锁", dir), listOf(lock.text(R.id.tvUnlockDir), toast(), prefs.getInt("unlock_dir", -1)))
        }
        lock.click(R.id.btnSlide)
        // The reopened dialog selects the last saved direction, right.
        assertEquals(listOf(false, false, true), listOf(R.id.imgLeft, R.id.imgUp, R.id.imgRight).map { lock.dialog().v(it).isSelected })
    }
}
