/*
 * Lets the user verify, replace or remove a pattern password kept as a LitePal PwdInfo row, with
 * the mode taken from the "type" extra that start writes. The drawing view reports each finished
 * pattern to onComplete. In CHANGE_GES_PWD mode it collects two drawings into pwd1 and pwd2; in
 * the other modes it checks the pattern against the first stored record. The complete button calls
 * complete, which saves only when both drawings match. A blurred copy of the image from
 * getLockUrl, or getFirstUrl when that is null, fills the background.
 */
package com.velmedex.cyp.lockpaper.act

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.velmedex.cyp.battery.utils.CHANGE_GES_PWD
import com.velmedex.cyp.battery.utils.CHANGE_NO_PWD
import com.velmedex.cyp.battery.utils.CHANGE_NUM_PWD
import com.velmedex.cyp.battery.utils.CHANGE_PWD
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.callback.IPwdComplete
import com.velmedex.cyp.lockpaper.domain.PwdInfo
import com.velmedex.cyp.lockpaper.utils.getFirstUrl
import com.velmedex.cyp.lockpaper.utils.getLockUrl
import com.velmedex.cyp.lockpaper.utils.isGesPwdColorful
import com.velmedex.cyp.lockpaper.utils.saveIsGesPwdColorful
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.utils.blur.UtilBitmap
import com.velmedex.cyp.lockpaper.widget.GesPwdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_gesture_pwd.*
import kotlinx.android.synthetic.main.ges_pwd_view.view.*
import org.litepal.LitePal

class GesturePwdActivity : BaseActivity()
        , View.OnClickListener, IPwdComplete {


    override fun onInput(pwd: String) {}

    /**
     * The outcome depends on changeType, which this method can itself move from CHANGE_PWD to
     * CHANGE_GES_PWD.
     */
    override fun onComplete(order: String) {
        fun setEnable(isEnable: Boolean) {
            bottom.visibility = if (isEnable) View.VISIBLE else View.GONE
            btnComplete.visibility = if (isEnable) View.VISIBLE else View.GONE
        }

        if (changeType == CHANGE_GES_PWD) {
            // An empty string marks an unfilled slot. The first drawing fills pwd1 and clears the
            // view for a repeat; the second fills pwd2 and selects the button that complete
            // requires. Any later drawings are ignored.
            if (pwd1 == "") {
                pwd1 = order
                gesPwdView.setHint("再次绘制图案密码")
                gesPwdView.clearView()
            } else if (pwd2 == "") {
                pwd2 = order
                btnComplete.isSelected = true
            }
        } else {
            // If no PwdInfo row exists, info?.pwd is null and can never equal order, so every
            // drawing is rejected.
            val info = pwdInfo()
            if (order == info?.pwd) {
                when (changeType) {
                    // Once verified, this screen switches to entering a new pattern instead of
                    // opening another activity.
                    CHANGE_PWD -> {
                        gesPwdView.setHint("绘制图案密码")
                        changeType = CHANGE_GES_PWD
                        setEnable(true)
                        gesPwdView.clearView()
                    }
                    CHANGE_NO_PWD -> {
                        // Writes type 0 into the same first record that complete updates with type
                        // 2.
                        info?.pwdType = 0
                        info?.save()
                        finish()
                    }
                    CHANGE_NUM_PWD -> {
                        // Hands over to NumPwdActivity in CHANGE_NUM_PWD mode and finishes, so
                        // back does not return here.
                        NumPwdActivity.start(this, CHANGE_NUM_PWD)
                        finish()
                    }
                }
            } else {
                showToast("绘制图案错误，请重新绘制")
                gesPwdView.clearView()
            }
        }
    }

    private var changeType = CHANGE_PWD
    private var pwd1 = ""
    private var pwd2 = ""

    override fun init(savedInstanceState: Bundle?) {
        changeType = intent.getIntExtra("type", CHANGE_PWD)
        gesPwdView.setChangeType(changeType)
        btnComplete.visibility = if (changeType == CHANGE_NO_PWD) View.GONE else View.VISIBLE


        btnBack.setOnClickListener(this)
        btnComplete.setOnClickListener(this)
        swBtn.setOnClickListener(this)
        gesPwdView.setOnPwdCompleteListener(this)
        showBackground()

        swBtn.isChecked = isGesPwdColorful()

        // Overrides the visibility set above: outside entry mode the complete controls stay hidden
        // until verification calls setEnable(true).
        if (changeType != CHANGE_GES_PWD) {
            bottom.visibility = View.GONE
            btnComplete.visibility = View.GONE
        }
    }

    private fun showBackground() {
        // Decodes as ARGB_8888 into a target bound to container, so the bitmap is blurred with
        // radius 25f and set as the container's background; a failed load only shows a toast.
        Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions().centerCrop().format(DecodeFormat.PREFER_ARGB_8888))
                .asBitmap()
                .load(getLockUrl() ?: getFirstUrl())
                .into(object : CustomViewTarget<ViewGroup, Bitmap>(container) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showToast("图片加载失败，请检查网络")
                    }

                    override fun onResourceCleared(placeholder: Drawable?) {

                    }

                    override fun onResourceReady(bit: Bitmap, transition: Transition<in Bitmap>?) {
                        container.background = BitmapDrawable(resources, UtilBitmap.blurBitmap(this@GesturePwdActivity, bit, 25f))
                    }
                })
    }

    override fun setStatusBar() {
        StatusBarUtil.setTranslucent(this, 75)
    }

    override fun getLayoutRes() = R.layout.activity_gesture_pwd

    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.btnBack -> {
                finish()
            }
            // The switch state is saved with saveIsGesPwdColorful, which init reads back through
            // isGesPwdColorful.
            com.easy.wallpaper.R.id.swBtn -> {
                gesPwdView.gv.setColorful(swBtn.isChecked)
                saveIsGesPwdColorful(swBtn.isChecked)
            }
            com.easy.wallpaper.R.id.btnComplete -> {
                complete()
            }

        }
    }

    private fun complete() {
        // Requires the selected button (a second drawing) and a non-empty first drawing. After a
        // mismatch reset pwd1 is empty again, so a tap returns here.
        if (!btnComplete.isSelected) return
        if (TextUtils.isEmpty(pwd1)) return
        // On a mismatch both slots are cleared and entry restarts from the first drawing.
        if (pwd2 != pwd1) {
            showToast("两次绘制图案不一致")
            gesPwdView.setHint("绘制图案密码")
            pwd1 = ""
            pwd2 = ""
            btnComplete.isSelected = false
            gesPwdView.clearView()
            return
        }
        val info = pwdInfo()
        // Keeps one record: the first PwdInfo is updated, or a new one is created with type 2 when
        // none exists.
        if (info == null) {
            val pwdInfo = PwdInfo(2, pwd1)
            pwdInfo.save()
        } else {
            info.pwdType = 2
            info.pwd = pwd1
            info.save()
        }
        finish()
    }

    private fun pwdInfo(): PwdInfo? {
        return LitePal.findFirst(PwdInfo::class.java)
    }

    companion object {

        fun start(context: Context, type: Int) {
            context.startActivity(Intent(context, GesturePwdActivity::class.java)
                    .putExtra("type", type))
        }
    }
}
