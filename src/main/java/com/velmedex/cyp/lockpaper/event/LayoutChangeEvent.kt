package com.velmedex.cyp.lockpaper.event

/**
 * 存储布局修改通知
 */
class LayoutChangeEvent
