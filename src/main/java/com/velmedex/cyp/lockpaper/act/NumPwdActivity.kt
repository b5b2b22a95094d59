/*
 * Drives a numeric password screen whose behaviour is set by the change_type extra. CHANGE_NUM_PWD
 * records a new password entered twice, while the other modes first check the entry against the first
 * stored PwdInfo row. The number pad view reports each keystroke through onInput and each finished
 * entry through onComplete, and those callbacks fill input1 and input2. The complete button runs
 * setPwd, which saves only once both inputs are filled and equal. The background is the lock
 * image, or the first image when none is set, blurred before display.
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
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.utils.getFirstUrl
import com.velmedex.cyp.lockpaper.utils.getLockUrl
import com.velmedex.cyp.lockpaper.utils.isNumPwdColorful
import com.velmedex.cyp.lockpaper.utils.saveIsNumPwdColorful
import com.velmedex.cyp.lockpaper.utils.blur.UtilBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.activity_num_pwd.*

import org.litepal.LitePal

class NumPwdActivity : BaseActivity(), View.OnClickListener, IPwdComplete {

    companion object {
        /**
         * Launches the screen with changeType selecting the mode; init reads the same extra back
         * and defaults to 1 when it is absent.
         */
        fun start(context: Context, changeType: Int) =
                context.startActivity(Intent(context, NumPwdActivity::class.java).putExtra("change_type", changeType))
    }

    /**
     * Current mode; after a correct old password in CHANGE_PWD it is switched to CHANGE_NUM_PWD, so
     * the same screen then collects the new password.
     */
    private var changeType = CHANGE_PWD
    /**
     * input1 holds the first entry and input2 the confirming entry in CHANGE_NUM_PWD; an empty
     * string means that entry has not been made yet.
     */
    private var input1 = ""
    private var input2 = ""

    override fun setStatusBar() = StatusBarUtil.setTranslucent(this, 75)

    override fun getLayoutRes() = R.layout.activity_num_pwd

    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.btnBack -> finish()
            com.easy.wallpaper.R.id.btnComplete -> setPwd()
            com.easy.wallpaper.R.id.swBtn -> {
                numPwdView.setColorful(swBtn.isChecked)
                saveIsNumPwdColorful(swBtn.isChecked)
            }
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        changeType = intent.getIntExtra("change_type", CHANGE_PWD)
        numPwdView.setChangeType(changeType)
        numPwdView.setOnPwdCompleteListener(this)
        btnBack.setOnClickListener(this)
        btnComplete.setOnClickListener(this)
        swBtn.setOnClickListener(this)
        showBackground()
        swBtn.isChecked = isNumPwdColorful()
        // Only CHANGE_NUM_PWD shows the colour switch area and complete button at start;
        // CHANGE_PWD reveals them later in onComplete.
        if (changeType != CHANGE_NUM_PWD) {
            bottom.visibility = View.GONE
            btnComplete.visibility = View.GONE
        }
    }

    private fun showBackground() {
        Glide.with(this)
                .applyDefaultRequestOptions(
                        RequestOptions()
                                .centerCrop()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                )
                .asBitmap()
                .load(getLockUrl() ?: getFirstUrl())
                .into(object : CustomViewTarget<ViewGroup, Bitmap>(numContainer) {
                    override fun onResourceCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showToast("图片加载失败，请检查网络")
                    }

                    // Blurs the loaded bitmap with radius 25 before it becomes the container
                    // background.
                    override fun onResourceReady(bit: Bitmap, transition: Transition<in Bitmap>?) {
                        //模糊处理
                        val bitmap = UtilBitmap.blurBitmap(this@NumPwdActivity, bit, 25f)
                        numContainer.background = BitmapDrawable(resources, bitmap)
                    }
                })
    }

    /**
     * Any new keystroke unselects the complete button and drops a stored confirmation, so setPwd
     * cannot save a pair that no longer matches what is typed.
     */
    override fun onInput(pwd: String) {
        btnComplete.isSelected = false
        if (input2 != "") {
            input2 = ""
        }
    }

    override fun onComplete(pwd: String) {
        if (changeType == CHANGE_NUM_PWD) {
            // The first completed entry is kept and the pad cleared for the repeat; every later
            // completion overwrites input2 and enables the complete button.
            if (input1 == "") {
                input1 = pwd
                numPwdView.setHint("再次输入密码")
                numPwdView.clearInput()
            } else {
                input2 = pwd
                btnComplete.isSelected = true
            }
        } else {
            val pwdInfo = LitePal.findFirst(PwdInfo::class.java)
            // With no PwdInfo row the left side is null, which never equals pwd, so the check
            // fails when no password is stored.
            if (pwdInfo?.pwd != pwd) {
                showToast("密码错误，请重新输入")
                numPwdView.clearInput()
                return
            }
            when (changeType) {
                CHANGE_NO_PWD -> {
                    finish()
                    // A row was found just above, so this repeat lookup works on the stored
                    // password: its pwdType becomes 0 while pwd is kept.
                    val info = LitePal.findFirst(PwdInfo::class.java)
                    info.pwdType = 0
                    info.save()
                }
                CHANGE_PWD -> {
                    numPwdView.setHint("输入新密码")
                    numPwdView.clearInput()
                    changeType = CHANGE_NUM_PWD
                    bottom.visibility = View.VISIBLE
                    btnComplete.visibility = View.VISIBLE
                }
                CHANGE_GES_PWD -> {
                    GesturePwdActivity.start(this, CHANGE_GES_PWD)
                    finish()
                }
            }
        }
    }

    /**
     * Saves only when a second entry enabled the button and input1 is non-empty. For example, 1234
     * then 1234 stores type 1 with 1234, while 1234 then 4321 clears both inputs and restarts from
     * the first entry.
     */
    private fun setPwd() {
        if (!btnComplete.isSelected)
            return
        if (TextUtils.isEmpty(input1))
            return
        if (input1 == input2) {
            val info = LitePal.findFirst(PwdInfo::class.java)
            if (info == null)
                // With no row yet, a new PwdInfo is created with type 1 and the password.
                PwdInfo(1, input1).save()
            else {
                info.pwdType = 1
                info.pwd = input1
                info.save()
            }
            finish()
        } else {
            numPwdView.clearInput()
            input1 = ""
            input2 = ""
            numPwdView.setHint("输入密码")
            btnComplete.isSelected = false
            showToast("两次输入的密码不一致")
        }
    }
}
