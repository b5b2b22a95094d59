/*
 * Setup checklist screen whose buttons each send the user to a system setting the lock screen
 * depends on: float window, removing the system lock, notification listener access and, on Android
 * 8.0 and later, app notifications. A single onClick switch handles every button. When the screen
 * is destroyed, by any path, it records that initial setup is done, whether or not any permission
 * was granted.
 */
package com.velmedex.cyp.lockpaper.act

import android.os.Build
import android.os.Bundle
import android.view.View
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.utils.PermissionSettingPage
import com.velmedex.cyp.lockpaper.utils.gotoNotificationAccessSetting
import com.velmedex.cyp.lockpaper.utils.isAllowNotification
import com.velmedex.cyp.lockpaper.utils.isNotificationListenersEnabled
import com.velmedex.cyp.lockpaper.utils.saveHasInit
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.utils.startRemoveSystemLockActivity
import com.velmedex.cyp.lockpaper.utils.permission.FloatWindowManager
import com.easy.wallpaper.R
import kotlinx.android.synthetic.main.activity_init_setting.*

class InitSettingActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnClose -> {
                finish()
            }
            R.id.btnFloatWindow -> {
                // From Android 7.0 this opens the permission settings page. Older versions go
                // through FloatWindowManager, and the toast appears only when its call returns
                // true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PermissionSettingPage.start(this,false)
                }else{
                    if (FloatWindowManager.getInstance().applyOrShowFloatWindow(this)) {
                        showToast("已开启悬浮窗权限")
                    }
                }
            }
            R.id.btnCloseLock -> {
                startRemoveSystemLockActivity()
            }
            R.id.btnOpenMsg -> {
                // When listener access is already on, only a toast is shown and the settings page
                // is not opened.
                if (isNotificationListenersEnabled()) {
                    showToast("已开启消息通知")
                } else {
                    gotoNotificationAccessSetting()
                }
            }
            R.id.btnNotification -> {
                if (isAllowNotification()) {
                    showToast("通知已开启")
                }else{
                    PermissionSettingPage.start(this,false)
                }
            }
            R.id.btnComplete ->{
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every exit, including the close button, the complete button and back.
        saveHasInit(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        btnClose.setOnClickListener(this)
        btnCloseLock.setOnClickListener(this)
        btnComplete.setOnClickListener(this)
        btnOpenMsg.setOnClickListener(this)
        btnFloatWindow.setOnClickListener(this)
        // The notification button is shown and given a listener only from Android 8.0. On older
        // versions it stays hidden and unwired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnNotification.visibility = View.VISIBLE
            btnNotification.setOnClickListener(this)
        } else {
            btnNotification.visibility = View.GONE
        }
    }
    override fun getLayoutRes(): Int  = com.velmedex.cyp.lockpaper.R.layout.activity_init_setting

}
