/*
 * Pairs an Int resource with a non-null String name; both fields can be reassigned.
 */
package com.velmedex.cyp.lockpaper.domain

data class DeskAppInfo(
    var imgRes: Int,//图像资源
    var name: String//应用名
)
