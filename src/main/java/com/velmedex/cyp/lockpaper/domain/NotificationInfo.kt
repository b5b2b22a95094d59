/*
 * Seven mutable fields; only tag may be null, and time is a Long.
 */
package com.velmedex.cyp.lockpaper.domain

data class NotificationInfo(
    var title: String,
    var text: String,
    var packageName: String,
    var time: Long,
    var notId: Int,
    var key: String,
    var tag: String?
)
