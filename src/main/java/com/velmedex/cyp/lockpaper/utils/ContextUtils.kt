/*
 * Context extensions that start an activity by class, show a short toast, or bring up the home
 * screen.
 */
package com.velmedex.cyp.lockpaper.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast

fun <T> Context.startAct(clazz:Class<T>){
    this.startActivity(Intent(this,clazz))
}

fun Context.showToast(msg:String){
    Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
}

/***
 * 打开手机桌面
 */
fun Context.showDesk() {
    val home = Intent(Intent.ACTION_MAIN)
    // NEW_TASK allows calling this from a non-activity Context, such as a service.
    home.flags = Intent.FLAG_ACTIVITY_NEW_TASK

    home.addCategory(Intent.CATEGORY_HOME)
    startActivity(home)
}
