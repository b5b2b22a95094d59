package com.velmedex.cyp.lockpaper.event

/**
 * 通知栏－添加壁纸
 */
class NoticeAddPaper
