/*
 * Activity that clears only the immersive-sticky bit of its decor view's system UI flags, leaving
 * the other bits set, then finishes at once.
 */
package com.velmedex.cyp.lockpaper.act

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

class EmptyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        //清除沉浸式粘性标志
        window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv())
        finish()
    }
}
