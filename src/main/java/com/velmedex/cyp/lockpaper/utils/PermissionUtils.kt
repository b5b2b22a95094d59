/*
 * Helpers around system permissions and settings: checking whether this package is an enabled
 * notification listener or may post notifications, opening the notification-access or screen-lock
 * settings pages, and waking the screen. The navigation helpers try a settings page, fall back
 * where one exists, and on failure show a toast instead of throwing.
 */
package com.velmedex.cyp.lockpaper.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.widget.Toast

/**
 * 判断是否开启通知读取权限
 * @return true=是，false=否
 */
fun Context.isNotificationListenersEnabled(): Boolean {
    val pkgName = this.packageName
    // The secure setting lists enabled listener components; it is null when none are set, which
    // yields false.
    val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
    return flat?.contains(pkgName) ?: false
}

/**
 * 跳转到通知使用权管理界面
 * @return true=成功，false=失败
 */
fun Context.gotoNotificationAccessSetting(): Boolean {
    // Only ActivityNotFoundException triggers the fallback below; other exceptions from this start
    // propagate to the caller.
    try {
        val intent = Intent(
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
        return true
    } catch (e: ActivityNotFoundException) {
        try {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The fallback opens the settings app's notification access page directly by class,
            // passing the fragment name as an extra.
            val cn = ComponentName(
                "com.android.settings",
                "com.android.settings.Settings\$NotificationAccessSettingsActivity"
            )
            intent.component = cn
            intent.putExtra(
                ":settings:show_fragment",
                "NotificationAccessSettings"
            )
            startActivity(intent)
            return true
        } catch (e1: Exception) {
            e1.printStackTrace()
            Toast.makeText(this, "对不起，您的手机暂不支持", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return false
        }

    }

}

/**
 * 按手机品牌跳转到系统设置页面，以便关闭系统锁屏
 */
fun Context.startRemoveSystemLockActivity(){
    try{
        // Brand is lowercased so "Xiaomi" also matches; each branch names a different settings
        // class, and any failure to start one lands in the catch.
        if (Build.BRAND.toLowerCase().contains("xiaomi")) { //小米
            val localIntent = Intent("/")
            localIntent.component = ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings")
            this.startActivity(localIntent);
        } else if (Build.BRAND.toLowerCase().contains("lge")) {
            val localIntent = Intent("/")
            localIntent.component = ComponentName("com.android.settings", "com.android.settings.lockscreen.ChooseLockGeneric")
            this.startActivity(localIntent);
        } else {
            val localIntent = Intent("/")
            localIntent.component = ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric")
            this.startActivity(localIntent)
        }
    }catch (e:Exception){
        this.showToast("跳转系统设置页面失败，请手动前往系统设置，关闭系统锁屏")
    }
}

@SuppressLint("InvalidWakeLockTag")
fun Context.screenOn(){
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    val isScreenOn = pm.isScreenOn
    // Only acts when the screen is off; ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the
    // screen on.
    if (!isScreenOn) {
        //获取唤醒锁
        val wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright")
        //点亮屏幕
        wl.acquire(10000)
        //释放
        wl.release()
    }
}


/**
 * 获取通知是否开启
 */
fun Context.isAllowNotification():Boolean{
    val manager = NotificationManagerCompat.from(this)
    return manager.areNotificationsEnabled()
}
