/*
 * Activity that inflates activity_image; its init does nothing further.
 */
package com.velmedex.cyp.lockpaper.act

import android.os.Bundle
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.base.BaseActivity

class ImageActivity : BaseActivity() {
    override fun getLayoutRes() = R.layout.activity_image

    override fun init(savedInstanceState: Bundle?) {
    }
}
