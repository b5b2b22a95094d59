package com.velmedex.cyp.lockpaper.domain

import org.litepal.crud.LitePalSupport

/**
 * 密码信息
 */
data class PwdInfo(
    var pwdType: Int,
    var pwd: String?
) : LitePalSupport()
