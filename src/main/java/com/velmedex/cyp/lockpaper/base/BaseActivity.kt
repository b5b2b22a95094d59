/*
 * Base for the app's activities. onCreate applies a custom density through DensityUtil, inflates
 * the subclass layout, then calls setStatusBar, init and initWithBundle in that order. onResume
 * and onPause report each activity to the analytics agent.
 */
package com.velmedex.cyp.lockpaper.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.velmedex.cyp.lockpaper.App
import com.velmedex.cyp.lockpaper.utils.DensityUtil
import com.umeng.analytics.MobclickAgent

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the layout is inflated with the adjusted density.
        DensityUtil.setCustomDensity(this, App.instance!!, 360)

        setContentView(getLayoutRes())
        setStatusBar()
        init(savedInstanceState)
        initWithBundle(savedInstanceState)
    }

    protected abstract fun getLayoutRes(): Int

    protected abstract fun init(savedInstanceState: Bundle?)

    open fun initWithBundle(savedInstanceState: Bundle?) {

    }

    open fun setStatusBar() {

    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
