/*
 * Settings screen for the lock password type and the unlock swipe direction. On each resume,
 * pwdStatus reads the first PwdInfo row through LitePal and caches its pwdType in the field,
 * treating a missing row as 0. It then updates the three check icons and shows or hides the change
 * button. Every password button reads that cached value to choose between NumPwdActivity and
 * GesturePwdActivity and passes a CHANGE_* mode. The slide button picks a direction in a dialog,
 * then shows, announces and saves it.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.view.View
import com.velmedex.cyp.battery.utils.CHANGE_GES_PWD
import com.velmedex.cyp.battery.utils.CHANGE_NO_PWD
import com.velmedex.cyp.battery.utils.CHANGE_NUM_PWD
import com.velmedex.cyp.battery.utils.CHANGE_PWD
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.GesturePwdActivity
import com.velmedex.cyp.lockpaper.act.NumPwdActivity
import com.velmedex.cyp.lockpaper.base.BaseLazyFragment
import com.velmedex.cyp.lockpaper.domain.PwdInfo
import com.velmedex.cyp.lockpaper.utils.getUnlockDirect
import com.velmedex.cyp.lockpaper.utils.saveUnlockDirect
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.widget.SlideDirectionDialog
import kotlinx.android.synthetic.main.fragment_pwd.view.*
import org.litepal.LitePal

class PwdFragment : BaseLazyFragment(), View.OnClickListener {

    override fun getLayoutRes() = R.layout.fragment_pwd
    // 0: no password, 1: number password, 2: gesture password
    private var pwdType = 0


    /**
     * Sends all five buttons to the single onClick below and shows the saved direction. If context
     * is null, direction 0 is used.
     */
    override fun startDo() {
        view!!.btnPwdGesture.setOnClickListener(this)
        view!!.btnPwdNum.setOnClickListener(this)
        view!!.btnSlide.setOnClickListener(this)
        view!!.btnNoPwd.setOnClickListener(this)
        view!!.btnChangePwd.setOnClickListener(this)

        view!!.tvUnlockDir.text = setUnlockDir(context?.getUnlockDirect() ?: 0)

    }

    /**
     * Each branch reads pwdType as last set by pwdStatus, so it reflects the stored state at the
     * most recent resume.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btnNoPwd -> {
                // No password is set, so there is nothing to remove.
                if (pwdType == 0) {
                    return
                }

                if (pwdType == 1) {
                    // The current password type decides which screen opens, since the existing
                    // password has to be entered there; the mode is CHANGE_NO_PWD for removal.
                    NumPwdActivity.start(context!!, CHANGE_NO_PWD)
                } else if (pwdType == 2)
                    GesturePwdActivity.start(context!!, CHANGE_NO_PWD)

            }

            R.id.btnPwdNum -> {
                // A number password is already active, so the choice is ignored.
                if (pwdType == 1) {
                    return
                }
                // Switching to a number password goes through the gesture screen when a gesture is
                // set; both calls use CHANGE_NUM_PWD.
                if (pwdType == 2) {

                    GesturePwdActivity.start(context!!, CHANGE_NUM_PWD)
                } else {
                    NumPwdActivity.start(context!!, CHANGE_NUM_PWD)
                }

            }

            R.id.btnPwdGesture -> {
                // A gesture password is already active, so the choice is ignored.
                if (pwdType == 2) {
                    return
                }

                // Switching to a gesture password goes through the number screen when a number
                // password is set; both calls use CHANGE_GES_PWD.
                if (pwdType == 1) {

                    NumPwdActivity.start(context!!, CHANGE_GES_PWD)
                } else {
                    GesturePwdActivity.start(context!!, CHANGE_GES_PWD)
                }

            }

            R.id.btnSlide -> {
                // The listener updates the label, shows a toast and then persists the direction,
                // so the choice is kept even though nothing reloads it until startDo runs again.
                SlideDirectionDialog()
                    .show(fragmentManager, object : SlideDirectionDialog.SlideDirectionClickListener {
                        override fun onClick(direct: Int) {
                            view!!.tvUnlockDir.text = setUnlockDir(direct)
                            context?.showToast(setUnlockDir(direct) + "解锁")
                            context?.saveUnlockDirect(direct)
                        }
                    })
            }
            R.id.btnChangePwd -> {
                // Changing a password needs an existing one; CHANGE_PWD opens the screen matching the
                // current type.
                if (pwdType == 0) {
                    // pwdStatus already hides this button for type 0, so this guard only matters
                    // if a click arrives before the next refresh.
                    return
                }

                if (pwdType == 1) {
                    NumPwdActivity.start(context!!, CHANGE_PWD)
                } else if (pwdType == 2)
                    GesturePwdActivity.start(context!!, CHANGE_PWD)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on every resume is what refreshes the icons after returning from
        // NumPwdActivity or GesturePwdActivity.
        pwdStatus()
    }

    private fun pwdStatus() {

        // Only the first stored row counts; any further PwdInfo rows are ignored.
        val pwdInfo = LitePal.findFirst(PwdInfo::class.java)

        // A missing row gives 0, which the rest of the class treats as no password.
        pwdType = pwdInfo?.pwdType ?: 0

        // Any value other than 0, 1 or 2 leaves the icons as they were. That value stays in
        // pwdType, so btnNoPwd and btnChangePwd open nothing, while btnPwdNum and btnPwdGesture
        // take their else branches.
        when (pwdType) {

            0 -> {
                view!!.imgNoPwdStatus.setImageResource(R.mipmap.pwd_check)
                view!!.imgNumPwdStatus.setImageResource(R.mipmap.pwd_uncheck)
                view!!.imgGesPwdStatus.setImageResource(R.mipmap.pwd_uncheck)

                view!!.btnChangePwd.visibility = View.GONE

            }
            1 -> {
                view!!.imgNoPwdStatus.setImageResource(R.mipmap.pwd_uncheck)
                view!!.imgNumPwdStatus.setImageResource(R.mipmap.pwd_check)
                view!!.imgGesPwdStatus.setImageResource(R.mipmap.pwd_uncheck)
                view!!.btnChangePwd.visibility = View.VISIBLE
            }

            2 -> {
                view!!.imgNoPwdStatus.setImageResource(R.mipmap.pwd_uncheck)
                view!!.imgNumPwdStatus.setImageResource(R.mipmap.pwd_uncheck)
                view!!.imgGesPwdStatus.setImageResource(R.mipmap.pwd_check)
                view!!.btnChangePwd.visibility = View.VISIBLE

            }
            else -> {
            }
        }
    }

    /**
     * Maps direction codes 0, 1 and 2 to their labels. Any other code, such as a value that was
     * never saved, gives the prompt asking the user to choose a direction.
     */
    private fun setUnlockDir(direct: Int): String {
        return when (direct) {
            0 -> "向左滑动"
            1 -> "向上滑动"
            2 -> "向右滑动"
            else -> "请选择解锁方向"
        }
    }
}
