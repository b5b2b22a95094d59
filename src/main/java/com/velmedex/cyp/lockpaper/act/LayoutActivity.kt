/*
 * Previews one of ten lock screen layouts over the current lock wallpaper and lets the user make
 * it the active layout. The zero-based "index" extra becomes the one-based layoutIndex, which
 * selects the layout resource and is the value saved. Glide loads the wallpaper and sets it as the
 * container's background, so the layout view draws on top of it.
 */
package com.velmedex.cyp.lockpaper.act

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.event.LayoutChangeEvent
import com.velmedex.cyp.lockpaper.utils.getFirstUrl
import com.velmedex.cyp.lockpaper.utils.getLockLayout
import com.velmedex.cyp.lockpaper.utils.getLockUrl
import com.velmedex.cyp.lockpaper.utils.saveLockLayout
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.widget.LockLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_layout.*
import org.greenrobot.eventbus.EventBus

class LayoutActivity : BaseActivity(), View.OnClickListener {

    /**
     * One-based layout number, set in init from the intent before any click can read it.
     */
    private var layoutIndex = 1

    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.btnSet -> setLayout()
            com.easy.wallpaper.R.id.btnBack -> finish()
        }
    }

    private fun setLayout() {
        // The layout is saved and LayoutChangeEvent posted only when the choice differs from the
        // stored one. The success toast shows either way, so setting the same layout twice posts
        // no event.
        if (getLockLayout() != layoutIndex) {
            saveLockLayout(layoutIndex)
            EventBus.getDefault().post(LayoutChangeEvent())
        }
        showToast("锁屏布局设置成功")
    }

    override fun init(savedInstanceState: Bundle?) {
        // For example, index 2 gives layoutIndex 3 and layout_3, and a missing extra reads as 0
        // and gives 1. Numbers outside 1 to 10 show layout_1.
        layoutIndex = intent.getIntExtra("index", 0) + 1

        btnSet.setOnClickListener(this)
        btnBack.setOnClickListener(this)

        layoutContainer.addView(when (layoutIndex) {
            1 -> LockLayout(this, R.layout.layout_1)
            2 -> LockLayout(this, R.layout.layout_2)
            3 -> LockLayout(this, R.layout.layout_3)
            4 -> LockLayout(this, R.layout.layout_4)
            5 -> LockLayout(this, R.layout.layout_5)
            6 -> LockLayout(this, R.layout.layout_6)
            7 -> LockLayout(this, R.layout.layout_7)
            8 -> LockLayout(this, R.layout.layout_8)
            9 -> LockLayout(this, R.layout.layout_9)
            10 -> LockLayout(this, R.layout.layout_10)
            else -> LockLayout(this, R.layout.layout_1)
        })

        showPic()
    }

    private fun showPic() {
        // Uses the saved lock wallpaper URL, or getFirstUrl when none is stored.
        val url = getLockUrl() ?: getFirstUrl()
        Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions().centerCrop())
                .asBitmap()
                .load(url)
                .into(object : CustomViewTarget<ViewGroup, Bitmap>(layoutContainer) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showToast("图片加载失败，请检查网络")
                    }

                    // Nothing is done on clear, so the background bitmap stays in place.
                    override fun onResourceCleared(placeholder: Drawable?) {}
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        layoutContainer.background = BitmapDrawable(resources, resource)
                    }

                })
    }

    override fun setStatusBar() {
        // 25 is the alpha, out of 255, of the tint drawn behind the translucent status bar.
        StatusBarUtil.setTranslucent(this, 25)
    }

    override fun getLayoutRes(): Int = R.layout.activity_layout
}
