/*
 * Resolves per-app image folders and creates them on demand. When external storage is mounted it
 * uses the app's external Pictures directory, otherwise internal files. isFileExist then looks up
 * a name inside the download folder.
 */
package com.velmedex.cyp.lockpaper.utils

import android.content.Context
import android.os.Environment
import java.io.File

fun Context.imageSavePath(): String {
    val path :String = if(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()){
        getExternalFilesDir(Environment.DIRECTORY_PICTURES).path +"/download/"
    }else{
        filesDir.path + "/download/"
    }
    val d = File(path)
    if (!d.exists()) {
        d.mkdirs()
    }
    // File.toString drops the trailing slash, so callers get e.g. ".../Pictures/download" and must
    // add their own separator.
    return d.toString()
}

fun Context.imageTempSavePath(): String {
    val path :String = if(Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()){
        getExternalFilesDir(Environment.DIRECTORY_PICTURES).path +"/temp/"
    }else{
        filesDir.path + "/temp/"
    }
    val d = File(path)
    if (!d.exists()) {
        d.mkdirs()
    }
    return d.toString()
}

/**
 * Checks only direct children by exact name; returns null when the folder is empty, unreadable or
 * has no match.
 */
fun Context.isFileExist(fileName: String): File? {
    val f = File(this.imageSavePath())
    val files = f.listFiles()
    if (files != null && files.isNotEmpty()) {
        for (file in files) {
            if (file.name == fileName) {
                return file
            }
        }
    }
    return null
}
