/*
 * Watches posted and removed status-bar notifications and republishes the current filtered set
 * over EventBus as a MyNoticeListEvent, with a flag saying whether the screen should light up. On
 * bind it subscribes itself to EventBus and makes sure TraceService is running, and on unbind it
 * unsubscribes. MyNoticeEvent messages come back in as requests to cancel one notification. The
 * filter drops packages signed with the platform key, except telecom. It also drops one fixed
 * package and anything lacking a title or text.
 */
package com.velmedex.cyp.lockpaper.service

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.content.ContextCompat
import com.velmedex.cyp.lockpaper.event.MyNoticeEvent
import com.velmedex.cyp.lockpaper.event.MyNoticeListEvent
import com.velmedex.cyp.lockpaper.utils.LoggerI
import com.velmedex.cyp.lockpaper.utils.isOpenMsgWarning
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyNotificationListenerService : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        // The first list is published one second after creation with lightScreen false, so
        // existing notifications appear without waking the screen; Handler() uses the main looper
        // because onCreate runs there.
        Handler().postDelayed({
            post(false)
        }, 1000)
        LoggerI("start notification listener")
    }

    private fun isServiceWork(mContext: Context, serviceName: String): Boolean {
        var isWork = false
        val myAM = mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // At most 100 running services are examined; on newer platform versions only the caller's
        // own services are reported, which still covers TraceService because it belongs to this
        // app.
        val myList = myAM?.getRunningServices(100) ?: return false
        if (myList.size <= 0) {
            return false
        }
        for (i in myList.indices) {
            val mName = myList[i].service.className.toString()
            if (mName == serviceName) {
                isWork = true
                break
            }
        }
        return isWork
    }

    override fun onBind(intent: Intent?): IBinder {
        // EventBus throws if this instance is already registered, so onBind and onUnbind have to
        // alternate.
        EventBus.getDefault().register(this)
        val context = this@MyNotificationListenerService
        val traceService = Intent(context, TraceService::class.java)
        val isService = isServiceWork(context, TraceService::class.java.name)
        if (!isService) {
            ContextCompat.startForegroundService(context, traceService)
        }
        return super.onBind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        EventBus.getDefault().unregister(this)
        return super.onUnbind(intent)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Posts from platform-signed packages are ignored, except telecom, so call notifications
        // still trigger a refresh.
        if (isSystemApp(sbn.packageName) && sbn.packageName != "com.android.server.telecom") {
            return
        }
        if (sbn.packageName == "com.easy.wallpaper") {
            return
        }
        LoggerI("notification post event")
        post(true)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        LoggerI("notification remove event")
        // A removal republishes the shorter list without asking to light the screen.
        post(false)
    }

    private fun post(lightScreen: Boolean) {
        val context = this@MyNotificationListenerService
        // With the message warning setting off, nothing is posted at all, not even an empty list,
        // so subscribers keep the last list they received.
        if (!context.isOpenMsgWarning()) {
            return
        }
        val result: MutableList<StatusBarNotification> = mutableListOf()
        // If activeNotifications is null, result stays empty and an empty list is still posted.
        activeNotifications?.let { it ->
            it.filter {
                var keep = true
                if (it.packageName != "com.android.server.telecom") {
                    if (isSystemApp(it.packageName)) {
                        keep = false
                    }
                }
                if (keep) {
                    if (it.packageName == "com.easy.wallpaper") {
                        keep = false
                    } else {
                        // A notification is kept only when both EXTRA_TEXT and EXTRA_TITLE are
                        // non-null; if either is missing, it is dropped.
                        if (it.notification.extras.getCharSequence(Notification.EXTRA_TEXT) == null ||
                                it.notification.extras.getCharSequence(Notification.EXTRA_TITLE) == null) {
                            keep = false
                        }
                    }
                }
                keep
            }.map {
                result.add(it)
            }
        }
        EventBus.getDefault().post(MyNoticeListEvent(result, lightScreen))
    }

    private fun isSystemApp(packageName: String): Boolean {
        return try {
            val pm = this.packageManager
            val sys = pm?.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val android = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES)
            // A package counts as system when its first signature equals the first signature of
            // the android package; an unknown package name gives false, so its notifications are
            // kept.
            sys?.signatures != null && android.signatures[0] == sys.signatures[0]
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Runs on the main thread; from LOLLIPOP on the notification is cancelled by key, and on older
     * versions by package, tag and id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCancelNotificationEvent(event: MyNoticeEvent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cancelNotification(event.info.key)
        } else {
            this.cancelNotification(event.info.packageName, event.info.tag, event.info.id)
        }
    }
}
