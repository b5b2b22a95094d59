/*
 * Persists the lock screen's settings in one private SharedPreferences file as save/get pairs,
 * each pair sharing a string key. Writes use apply, so the next get sees the new value at once
 * while the disk write happens in the background. Each getter supplies its own default for a key
 * never written, and string keys read null until saved.
 */
package com.velmedex.cyp.lockpaper.utils

import android.content.Context

/**
 * sp
 */
const val name = "constants"

/**缓存第一张壁纸链接 */
fun Context.saveFirstUrl(url: String?) {
    // Passing null removes the key, so getFirstUrl returns null again.
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("first_paper", url).apply()
}

fun Context.getFirstUrl(): String? {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getString("first_paper", null)
}

/**存锁屏布局文字 */
fun Context.saveLayoutText(text: String?) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("text", text).apply()
}

fun Context.getLayoutText(): String? {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getString("text", null)
}

/**记录解锁方向 */
fun Context.saveUnlockDirect(dir: Int) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt("unlock_dir", dir).apply()
}

fun Context.getUnlockDirect(): Int {
    // Until saveUnlockDirect is called this reads 1.
    return getSharedPreferences(name, Context.MODE_PRIVATE).getInt("unlock_dir", 1)
}


/**
 * 保存锁屏壁纸链接
 * @param url 锁屏壁纸链接
 */
fun Context.saveLockUrl(url: String?) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("lock_paper", url).apply()
}

fun Context.getLockUrl(): String? {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getString("lock_paper", null)
}

/**保存锁屏文字布局方案
 * @param layoutIndex 锁屏文字布局方案索引
 */
fun Context.saveLockLayout(layoutIndex: Int) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt("layout_index", layoutIndex).apply()
}

fun Context.getLockLayout(): Int {
    // An unset layout index reads as 1.
    return getSharedPreferences(name, Context.MODE_PRIVATE).getInt("layout_index", 1)
}

/**
 * 记录锁屏状态
 */
fun Context.saveLockStatus(isOpen: Boolean) {
    // Logs each change of the lock flag; getLockStatus logs the value it reads.
    LoggerE("set lock --> $isOpen")
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("lock_status", isOpen).apply()
}

fun Context.getLockStatus(): Boolean {
    // Unset reads false, so the custom lock starts disabled.
    val b = getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("lock_status", false)
    LoggerE("lock status $b")
    return b
}


/**记录密码锁屏数字样式 */
fun Context.saveIsNumPwdColorful(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("num_pwd_colorful", b).apply()
}

fun Context.isNumPwdColorful(): Boolean {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("num_pwd_colorful", false)
}

/**记录手势密码锁屏绘制样式 */
fun Context.saveIsGesPwdColorful(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("ges_pwd_colorful", b).apply()
}

fun Context.isGesPwdColorful(): Boolean {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("ges_pwd_colorful", false)
}


/**是否已经初始化 */
fun Context.saveHasInit(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("has_init", b).apply()
}

fun Context.isInit(): Boolean {
    // Reads false until saveHasInit(true) is called.
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("has_init", false)
}

/**消息来时 是否点亮屏幕 */
fun Context.saveIsScreenOnWhenMessageCame(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("is_screen_on", b).apply()
}

fun Context.isScreenOnWhenMessageCame(): Boolean {
    // Unlike most flags here, this and isOpenMsgWarning default to true, so screen-on and message
    // warnings stay enabled until turned off.
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("is_screen_on", true)
}


/**是否开启消息提醒 */
fun Context.saveIsOpenMsgWarning(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("is_open_msg", b).apply()
}

fun Context.isOpenMsgWarning(): Boolean {
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("is_open_msg", true)
}

/**来消息时是否保持手机锁屏 */
fun Context.saveIsMsgProtect(b: Boolean) {
    getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean("is_open_msg_protect", b).apply()
}

fun Context.isMsgProtect(): Boolean {
    // Unset reads false, so by default incoming messages do not keep the phone locked.
    return getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean("is_open_msg_protect", false)
}
