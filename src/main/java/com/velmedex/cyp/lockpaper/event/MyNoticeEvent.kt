/*
 * Event carrying one status bar notification, held in info.
 */
package com.velmedex.cyp.lockpaper.event

import android.service.notification.StatusBarNotification

class MyNoticeEvent(var info: StatusBarNotification)
