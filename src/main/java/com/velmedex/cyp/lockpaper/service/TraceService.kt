/*
 * Foreground service that owns the screen broadcast receiver and a call-state listener, and uses
 * both to start or stop LockService. onCreate registers ScreenReceiver for power-connected,
 * screen-off and screen-on, then starts listening to call state, and onDestroy undoes both. A
 * ringing call stops LockService and sets hasCall. The next idle state restarts LockService only
 * if a ring was seen and the lock status is on, and it clears the flag.
 */
package com.velmedex.cyp.lockpaper.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.receiver.ScreenReceiver
import com.velmedex.cyp.lockpaper.utils.LoggerI
import com.velmedex.cyp.lockpaper.utils.getLockStatus

class TraceService : Service() {

    override fun onCreate() {
        super.onCreate()
        LoggerI("trace service create")
        // The receiver is registered at runtime because screen on and off broadcasts reach only
        // dynamically registered receivers.
        receiver = ScreenReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_POWER_CONNECTED)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        registerReceiver(receiver, filter)
        (getSystemService(Service.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneState, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * The instance is kept so onDestroy can unregister the same receiver that onCreate registered.
     */
    private var receiver: ScreenReceiver? = null
    /**
     * Set on ringing and cleared on the following idle, so an idle report with no ring before it
     * leaves LockService alone.
     */
    private var hasCall = false
    /**
     * This listener is created when the service object is constructed, so it already exists when
     * onCreate passes it to TelephonyManager, even though it is declared below onCreate.
     */
    private val phoneState = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            super.onCallStateChanged(state, phoneNumber)
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    LoggerI("CALL_STATE_IDLE")
                    if (getLockStatus()) {
                        if (hasCall) {
                            hasCall = false
                            ContextCompat.startForegroundService(this@TraceService, Intent(this@TraceService, LockService::class.java))
                        }
                    }
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    LoggerI("CALL_STATE_OFFHOOK")
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    LoggerI("CALL_STATE_RINGING")
                    hasCall = true
                    stopService(Intent(this@TraceService, LockService::class.java))
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 前台services优先级更高，使用startForeground()方法开启服务
        startForeground(132, notificate())
        // The inherited implementation returns START_STICKY, so the system may recreate the
        // service after killing it.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun notificate(): Notification {
        val notification: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channel id "1" has to match the id given to Notification.Builder below; creating a
            // channel that already exists does not add a second one.
            val channel = NotificationChannel("1", "lock_channel", NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableLights(false)
            channel.lightColor = Color.RED
            channel.enableVibration(false)
            nm.createNotificationChannel(channel)
            notification = Notification.Builder(this, "1")
                    .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentText("")
                            .setContentTitle("")
                            .setNumber(1)
                            .build()
            notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_FOREGROUND_SERVICE
        } else {
            notification = Notification()
        }
        return notification
    }


    override fun onDestroy() {
        // This pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(receiver)
        (getSystemService(Service.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneState, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
