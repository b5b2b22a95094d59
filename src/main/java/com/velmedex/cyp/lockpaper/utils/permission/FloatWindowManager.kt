package com.velmedex.cyp.lockpaper.utils.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Overlay (float window) permission.
 */
class FloatWindowManager private constructor() {

    companion object {
        private val instance = FloatWindowManager()

        fun getInstance() = instance
    }

    /**
     * True when the permission is already held (always below 6.0). Otherwise opens the system
     * overlay settings for this app and returns false.
     */
    fun applyOrShowFloatWindow(context: Context?): Boolean {
        context ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true
        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)))
        return false
    }
}
