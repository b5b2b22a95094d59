/*
 * Wraps a pattern-drawing view with a hint label and an optional back button, and forwards drawing
 * results to an IPwdComplete listener. The layout is inflated in init before the gesture view is
 * wired, because gesContainer and the synthetic view references are found in it. A pattern that is
 * too short shows a toast, reports an empty input and clears the drawing. A valid pattern passes
 * its point order to onComplete. setChangeType only chooses which hint is shown.
 */
package com.velmedex.cyp.lockpaper.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.velmedex.cyp.battery.utils.CHANGE_GES_PWD
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.callback.IPwdComplete
import com.velmedex.cyp.lockpaper.utils.isGesPwdColorful
import com.velmedex.cyp.lockpaper.utils.showToast
import kotlinx.android.synthetic.main.ges_pwd_view.view.*

/**
 * 描述:图案密码View
 *
 */
class GesPwdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs),
    GestureView.IGestureResult {

    private var listener: IPwdComplete? = null
    // Holds the last value passed to setChangeType; it starts at 0, so the default is the
    // old-pattern hint case.
    private var changeType = 0
    var gesContainer: ViewGroup

    init {
        View.inflate(context, R.layout.ges_pwd_view, this)
        gesContainer = findViewById(R.id.gesContainer)
        initView()
    }

    private fun initView() {
        gv.setOnGestureResultListener(this)
        // The layout listener is never removed, so setColorful runs again on every global layout
        // pass.
        gv.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                gv.setColorful(context.isGesPwdColorful())
            }
        })

    }

    fun setOnBackClickListener(l: View.OnClickListener?) {
        // The back button becomes visible as soon as this is called, even when the listener passed
        // in is null.
        imgBack.visibility = View.VISIBLE
        imgBack.setOnClickListener(l)
    }

    fun setChangeType(changeType: Int) {
        this.changeType = changeType
        // CHANGE_GES_PWD asks for a new pattern; any other value asks for the old one first.
        tvHInt.text = if (changeType == CHANGE_GES_PWD) {
            "绘制图案密码"
        } else {
            "绘制旧图案密码"
        }
    }


    fun setOnPwdCompleteListener(l: IPwdComplete) {
        this.listener = l
    }

    fun setHint(hint: String) {
        tvHInt.text = hint
    }

    fun clearView() {
        gv.resetView()
    }

    override fun onCanvasFailed() {
        // The toast asks for at least four connected points; the listener then gets an empty
        // string before the drawing is cleared.
        context?.showToast("至少连接4个点")
        listener?.onInput("")
        gv.resetView()
    }

    override fun onCanvasSuccess(order: String) {
        // The drawing is not reset here; it stays on screen until clearView is called.
        listener?.onComplete(order)
    }


}
