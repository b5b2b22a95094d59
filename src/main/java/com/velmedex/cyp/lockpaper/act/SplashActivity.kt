/*
 * Shows a full-screen splash image from the app assets for one second, then finishes itself and
 * starts MainActivity. Back presses are swallowed so the timer always completes. An instance that
 * is not the root of its task closes at once without showing anything.
 */
package com.velmedex.cyp.lockpaper.act

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager

import com.velmedex.cyp.lockpaper.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {
    // Consumes only the back key; every other key gets the default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this activity is not the task root, it just closes instead of showing the splash
        // again.
        if (!isTaskRoot) {
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        Glide.with(this)
                .applyDefaultRequestOptions(
                        RequestOptions()
                                .centerCrop()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                )
                .asDrawable()
                .load("file:///android_asset/splash_bg.png")
                .into(object : CustomViewTarget<ViewGroup, Drawable>(splashContainer) {
                    // The decoded asset, cropped to the centre, becomes the container background;
                    // a failed load leaves the background as the layout set it.
                    override fun onResourceReady(bit: Drawable, transition: Transition<in Drawable>?) {
                        splashContainer.background = bit
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                    }

                    override fun onResourceCleared(placeholder: Drawable?) {
                    }
                })
        // The 1000 ms delay runs whether or not the image has loaded, and the activity finishes
        // before MainActivity is started.
        splashContainer.postDelayed({
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }, 1000)
    }
}
