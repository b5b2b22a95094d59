/*
 * Lets the user turn the lock screen on or off, toggle three message-related options, and open
 * permission pages for floating windows and notifications. startDo restores every switch from
 * stored preferences before it attaches listeners, so restoring the switches does not write the
 * values back. Each switch change goes through onCheckedChanged, which saves the new state. The
 * lock switch is routed through lockSwitch, which will not stay on until the notification listener
 * is enabled and initial setup is done. It also enables the three message switches only while the
 * lock is on.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.content.Intent
import android.os.Build
import android.view.View
import com.velmedex.cyp.lockpaper.act.InitSettingActivity
import com.velmedex.cyp.lockpaper.base.BaseLazyFragment
import com.velmedex.cyp.lockpaper.utils.PermissionSettingPage
import com.velmedex.cyp.lockpaper.utils.permission.FloatWindowManager
import com.velmedex.cyp.lockpaper.utils.isAllowNotification
import com.velmedex.cyp.lockpaper.utils.isNotificationListenersEnabled
import com.velmedex.cyp.lockpaper.utils.startRemoveSystemLockActivity
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.utils.getLockStatus
import com.velmedex.cyp.lockpaper.utils.isInit
import com.velmedex.cyp.lockpaper.utils.isMsgProtect
import com.velmedex.cyp.lockpaper.utils.isOpenMsgWarning
import com.velmedex.cyp.lockpaper.utils.isScreenOnWhenMessageCame
import com.velmedex.cyp.lockpaper.utils.saveIsMsgProtect
import com.velmedex.cyp.lockpaper.utils.saveIsOpenMsgWarning
import com.velmedex.cyp.lockpaper.utils.saveIsScreenOnWhenMessageCame
import com.velmedex.cyp.lockpaper.utils.saveLockStatus
import com.easy.wallpaper.R
import com.rey.material.widget.Switch
import kotlinx.android.synthetic.main.fragment_setting.*

class SettingFragment : BaseLazyFragment(), View.OnClickListener, Switch.OnCheckedChangeListener {

    // Dispatches on the view id. The three message switches save their own checked state directly,
    // while the lock switch needs the extra checks in lockSwitch.
    override fun onCheckedChanged(view: Switch?, checked: Boolean) {
        when (view?.id) {
            R.id.swOpenLock -> {
                lockSwitch()
            }
            R.id.swOpenMsg -> {
                context?.apply {
                    saveIsOpenMsgWarning(swOpenMsg.isChecked)
                }
            }
            R.id.swMsgProtect -> {
                context?.apply {
                    saveIsMsgProtect(swMsgProtect.isChecked)
                }
            }
            R.id.swScreenOn -> {
                context?.apply {
                    saveIsScreenOnWhenMessageCame(swScreenOn.isChecked)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnCloseLock -> context?.startRemoveSystemLockActivity()
            R.id.btnOpenFloat -> {
                // On API 26+ open the permission settings page directly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PermissionSettingPage.start(context, true)
                } else {
                    // Below API 26 the float window manager handles the request itself, and the
                    // toast appears only when it returns true.
                    if (FloatWindowManager.getInstance().applyOrShowFloatWindow(context)) {
                        context?.showToast("已开启悬浮窗权限")
                    }
                }
            }
            R.id.btnOpenNotification -> {
                // Comparing to true treats a missing context the same as notifications being off,
                // so that case goes to the settings page.
                if (context?.isAllowNotification() == true) {
                    context?.showToast("通知已开启")
                } else {
                    PermissionSettingPage.start(context, true)
                }
            }
        }
    }

    private fun lockSwitch() {
        if (swOpenLock.isChecked) {
            // Turning the lock on is undone, and the setup screen opened, when the notification
            // listener is off or setup is not complete. A null context counts as not ready.
            if (context?.isNotificationListenersEnabled() != true || context?.isInit() != true) {
                swOpenLock.isChecked = false
                startActivity(Intent(context, InitSettingActivity::class.java))
            }
        }

        // Saved after the possible revert, so the stored status always matches what the switch
        // finally shows.
        context?.apply {
            saveLockStatus(swOpenLock.isChecked)
        }
        setSwBtnEnable(swOpenLock.isChecked)
    }

    override fun getLayoutRes(): Int {
        // Uses the lockpaper package's R by its full name, because the R imported in this file
        // belongs to another package.
        return com.velmedex.cyp.lockpaper.R.layout.fragment_setting
    }

    override fun startDo() {
        // Defaults used when there is no context: message warning and screen-on default to on,
        // while message protection and the lock default to off.
        swOpenMsg.isChecked = context?.isOpenMsgWarning() ?: true
        swScreenOn.isChecked = context?.isScreenOnWhenMessageCame() ?: true
        swMsgProtect.isChecked = context?.isMsgProtect() ?: false

        btnCloseLock.setOnClickListener(this)
        btnOpenFloat.setOnClickListener(this)
        swOpenLock.isChecked = context?.getLockStatus() ?: false
        // The message switches are enabled or disabled to match the restored lock state before any
        // listener is attached.
        setSwBtnEnable(swOpenLock.isChecked)

        swOpenLock.setOnCheckedChangeListener(this)
        swOpenMsg.setOnCheckedChangeListener(this)
        swScreenOn.setOnCheckedChangeListener(this)
        swMsgProtect.setOnCheckedChangeListener(this)

        // The notification button gets a click listener and is shown only on API 26 and above;
        // below that it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnOpenNotification.setOnClickListener(this)
            btnOpenNotification.visibility = View.VISIBLE
        } else {
            btnOpenNotification.visibility = View.GONE
        }
    }

    //设置开关按钮可用
    private fun setSwBtnEnable(b: Boolean) {
        // The message switches can be changed only while the lock is on. Disabling them leaves
        // their checked values as they are.
        swOpenMsg.isEnabled = b
        swScreenOn.isEnabled = b
        swMsgProtect.isEnabled = b
    }
}
