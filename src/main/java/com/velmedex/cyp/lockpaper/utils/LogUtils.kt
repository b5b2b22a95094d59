/*
 * Holds a shared log tag and four logging entry points taking a message.
 */
package com.velmedex.cyp.lockpaper.utils

const val TAG = "Mylog"

fun LoggerE(msg: String) {
}

fun LoggerV(msg: String) {
}

fun LoggerI(msg: String) {
}

fun LoggerD(msg: String) {
}
