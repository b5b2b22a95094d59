/*
 * Event carrying status bar notifications plus a flag named lightScreen.
 */
package com.velmedex.cyp.lockpaper.event

import android.service.notification.StatusBarNotification

class MyNoticeListEvent(var notices: List<StatusBarNotification>, var lightScreen: Boolean)
