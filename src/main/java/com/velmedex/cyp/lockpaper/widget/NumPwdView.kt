/*
 * Shows a numeric keypad for a four-digit PIN. A three-column grid of twelve keys feeds
 * onNumClick, which builds pwd, moves the indicator, reports each deletion through onInput and
 * reports a full entry through onComplete. After four digits, clearInput must be called before a
 * new entry is accepted.
 */
package com.velmedex.cyp.lockpaper.widget

import android.content.Context
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.velmedex.cyp.battery.utils.CHANGE_NUM_PWD
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.PwdNumAdapter
import com.velmedex.cyp.lockpaper.callback.IPwdComplete
import com.velmedex.cyp.lockpaper.utils.LoggerE
import com.velmedex.cyp.lockpaper.utils.isNumPwdColorful
import kotlinx.android.synthetic.main.num_pwd_view.view.*

class NumPwdView @JvmOverloads constructor(
    context: Context,
    attributes: AttributeSet? = null
) : ConstraintLayout(context, attributes) {
    // Key labels by grid position: positions 0 to 8 hold "1" to "9", 9 is blank, 10 is "0" and 11
    // is "del".
    private val numList: MutableList<String> = ArrayList()
    private var mAdapter: PwdNumAdapter? = null
    private var pwd: String = ""
    private var listener: IPwdComplete? = null
    // Only setColorful sets this; initView styles the adapter and indicator from the stored
    // preference without changing it.
    private var isColorful: Boolean = false
    // Only CHANGE_NUM_PWD is compared: it shows the enter-password hint, any other value asks for
    // the old password.
    private var changeType: Int = 0
    var numContainer: ViewGroup

    init {
        View.inflate(context, R.layout.num_pwd_view, this)
        numContainer = findViewById(com.easy.wallpaper.R.id.numContainer)
        initView()
    }

    fun setColorful(value: Boolean) {
        isColorful = value
        mAdapter?.isColorful = value
        numPwdIndicator.setColorful(value)
    }

    fun isColorful() = isColorful

    fun setChangeType(changeType: Int) {
        this.changeType = changeType
        tvHInt.text = if (changeType != CHANGE_NUM_PWD) "输入旧密码" else "输入密码"
    }

    fun setOnBackClickListener(l: OnClickListener?) {
        imgBack.visibility = View.VISIBLE
        imgBack.setOnClickListener(l)
    }

    fun setOnPwdCompleteListener(l: IPwdComplete) {
        listener = l
    }

    fun clearInput() {
        pwd = ""
        numPwdIndicator.reset()
    }

    fun setHint(hint: String) {
        tvHInt.text = hint
    }

    private fun initView() {
        setRv()
        setData()
        mAdapter?.isColorful = context.isNumPwdColorful()
        numPwdIndicator.setColorful(context.isNumPwdColorful())
    }

    private fun setData() {
        for (i in 1..9) {
            numList.add(i.toString())
        }
        numList.add("")
        numList.add("0")
        numList.add("del")
        mAdapter?.replaceData(numList)
    }

    private fun setRv() {
        rv.layoutManager = GridLayoutManager(context, 3)
        mAdapter = PwdNumAdapter()
        rv.adapter = mAdapter
        mAdapter?.setOnItemChildClickListener { _, _, position ->
            onNumClick(position)
        }
    }

    // Keys are matched by position in numList. The blank key at position 9 appends an empty
    // string, so pwd keeps its length.
    private fun onNumClick(position: Int) {
        // The last key deletes the last digit
        if(position == numList.size - 1) {
            if(pwd != "") {
                // For example, "123" becomes "12" and the indicator moves to index 1; deleting the
                // only digit moves it to -1.
                pwd = pwd.substring(0,pwd.length - 1)
                numPwdIndicator.setIndex(pwd.length - 1)
                listener?.onInput(pwd)
            }
        }else{
            // At four digits, further key presses are ignored until clearInput resets pwd.
            if(pwd.length >= 4) return
            pwd += numList[position]
            numPwdIndicator.setIndex(pwd.length-1)
            if(pwd.length == 4) {
                inputComplete()
            }
            LoggerE(pwd)
        }
    }

    private fun inputComplete() {
        // The callback reads pwd when it runs 100 ms later, not when it is posted, so a clearInput
        // or delete in between changes what onComplete receives.
        Handler().postDelayed({
            listener?.onComplete(pwd)
        },100)

    }

}
