/*
 * Reacts to system broadcasts: a screen-off event starts LockService as a foreground service when
 * the stored lock status is on, and the other listed actions are only logged.
 */
package com.velmedex.cyp.lockpaper.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import com.velmedex.cyp.lockpaper.service.LockService
import com.velmedex.cyp.lockpaper.utils.LoggerI
import com.velmedex.cyp.lockpaper.utils.getLockStatus

class ScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent!! throws if a null intent is delivered; an action not listed here matches no
        // branch and does nothing.
        when (intent!!.action) {
            Intent.ACTION_SCREEN_ON -> {
                LoggerI("ACTION_SCREEN_ON")
            }
            Intent.ACTION_SCREEN_OFF -> {
                LoggerI("ACTION_SCREEN_OFF")
                if (context != null) {
                    if (context.getLockStatus()) {
                        // startForegroundService lets the start happen while the app is in the
                        // background on newer platform versions, and the started service then has
                        // to call startForeground promptly.
                        ContextCompat.startForegroundService(context, Intent(context, LockService::class.java))
                    }
                }
            }
            Intent.ACTION_POWER_CONNECTED -> {
                LoggerI("ACTION_POWER_CONNECTED")
            }
            Intent.ACTION_NEW_OUTGOING_CALL -> {
                LoggerI("ACTION_NEW_OUTGOING_CALL")
            }
        }


    }

}
