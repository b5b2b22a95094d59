/*
 * Event carrying a pending intent to open, which may be null.
 */
package com.velmedex.cyp.lockpaper.event

import android.app.PendingIntent

class OpenMessageEvent (var pendingIntent: PendingIntent?)
