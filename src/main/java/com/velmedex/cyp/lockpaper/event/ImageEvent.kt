/*
 * Event carrying a list of image file entries as imgList.
 */
package com.velmedex.cyp.lockpaper.event

import com.velmedex.cyp.lockpaper.utils.image.FileInfo

data class ImageEvent(var imgList: List<FileInfo>)
