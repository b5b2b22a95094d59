/*
 * Static help screen showing activity_help, whose only behaviour is that the back button finishes
 * it.
 */
package com.velmedex.cyp.lockpaper.act

import android.os.Bundle
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.base.BaseActivity
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : BaseActivity() {
    override fun getLayoutRes() = R.layout.activity_help

    override fun init(savedInstanceState: Bundle?) {
        btnBack.setOnClickListener { finish() }

    }
}
