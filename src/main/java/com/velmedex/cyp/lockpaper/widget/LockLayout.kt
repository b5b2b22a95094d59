/*
 * Builds one of several lock-screen layouts, chosen by a layout resource id, and fills its date,
 * week and clock views from the current Calendar. The constructor inflates the layout and then
 * runs initView, which branches on layoutID. Date layouts attach a TextWatcher to a time view, so
 * each change of that text recomputes the date. Text layouts go through setupText, and layout_1
 * also builds a notice list that setNoticeList fills later. User text is read from and saved to
 * the context's stored layout text, and saving it re-runs initView so the view shows the new
 * value.
 */
package com.velmedex.cyp.lockpaper.widget

import android.annotation.SuppressLint
import android.content.Context
import android.service.notification.StatusBarNotification
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velmedex.cyp.battery.utils.month4Eng
import com.velmedex.cyp.battery.utils.month4EngAbbr
import com.velmedex.cyp.battery.utils.week4Eng
import com.velmedex.cyp.battery.utils.week4EngAbbr
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.NoticeAdapter
import com.velmedex.cyp.lockpaper.utils.getLayoutText
import com.velmedex.cyp.lockpaper.utils.isMsgProtect
import com.velmedex.cyp.lockpaper.utils.saveLayoutText
import kotlinx.android.synthetic.main.layout_1.view.*
import kotlinx.android.synthetic.main.layout_10.view.*
import kotlinx.android.synthetic.main.layout_2.view.*
import kotlinx.android.synthetic.main.layout_3.view.*
import kotlinx.android.synthetic.main.layout_4.view.*
import kotlinx.android.synthetic.main.layout_6.view.*
import kotlinx.android.synthetic.main.layout_7.view.*
import kotlinx.android.synthetic.main.layout_8.view.*
import kotlinx.android.synthetic.main.layout_9.view.*
import java.util.Calendar

/**
 * layoutID must be a layout resource. Only the ids matched in initView get any binding; any other
 * id is inflated and left as its XML defines it.
 */
class LockLayout @JvmOverloads constructor(
    context: Context,
    private val layoutID: Int,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    /**
     * Declared before the init block, so it is already assigned when initView runs, because Kotlin
     * runs property initializers and init blocks in declaration order.
     */
    private val layoutContext: Context = context
    /**
     * Only setupRv creates it, so it stays null for every layout except layout_1.
     */
    private var mAdapter: NoticeAdapter? = null
    init {
        // Inflation must come before initView, because the synthetic view properties look up
        // children of this layout.
        View.inflate(layoutContext, layoutID, this)
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Calendar.MONTH is zero-based, and DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        // These raw values go to the month and week helpers; for example, on Tuesday 5 March,
        // month is 2, day is 5 and week is 3.
        val calendar = Calendar.getInstance()
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val week = calendar.get(Calendar.DAY_OF_WEEK)

        when (layoutID) {
            R.layout.layout_7 -> {
                tvWeek7.text = week4Eng(week)
                tvDate7.text =  "${month4Eng(month)} $day"
                // The date has no timer of its own. It is refreshed only when tvTime7's text
                // changes, and Calendar is read again each time, so a new day shows up on the next
                // change of the time text.
                tvTime7.addTextChangedListener(object :TextWatcher{
                    override fun afterTextChanged(s: Editable?) {
                        val calendar1 = Calendar.getInstance()
                        val month1 = calendar1[Calendar.MONTH]
                        val day1 = calendar1[Calendar.DAY_OF_MONTH]
                        val week1 = calendar1[Calendar.DAY_OF_WEEK]
                        tvWeek7.text = week4Eng(week1)
                        tvDate7.text =  "${month4Eng(month1)} $day1"
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                })
            }
            R.layout.layout_8  -> {
                tvMonth8.text = month4EngAbbr(month)
                tvDay8.text = day.toString()
                // Same refresh pattern as layout_7, updating the month and day views.
                tvTime8.addTextChangedListener(object :TextWatcher{
                    override fun afterTextChanged(s: Editable?) {
                        val calendar1 = Calendar.getInstance()
                        val month1 = calendar1[Calendar.MONTH]
                        val day1 = calendar1[Calendar.DAY_OF_MONTH]
                        tvMonth8.text = month4EngAbbr(month1)
                        tvDay8.text = day1.toString()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }
            R.layout.layout_4  -> {
                // The month abbreviation and the day are joined with no space, then " · " and the
                // week abbreviation follow. clockView gets the current epoch milliseconds here and
                // again on every change of tc's text.
                tvDate4.text =  "${month4EngAbbr(month)}$day · ${week4EngAbbr(week)}"
                clockView.setTime(System.currentTimeMillis())
                tc.addTextChangedListener(object :TextWatcher{
                    override fun afterTextChanged(s: Editable?) {
                        val calendar1 = Calendar.getInstance()
                        val month1 = calendar1[Calendar.MONTH]
                        val day1 = calendar1[Calendar.DAY_OF_MONTH]
                        val week1 = calendar1[Calendar.DAY_OF_WEEK]
                        tvDate4.text = "${month4EngAbbr(month1)}$day1 · ${week4EngAbbr(week1)}"
                        clockView.setTime(System.currentTimeMillis())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                })
            }
            R.layout.layout_3 -> {
                setupText(btnAddText3, tvText3)
            }
            R.layout.layout_6 -> {
                setupText(btnAddText6, tvText6)
            }
            R.layout.layout_9 -> {
                setupText(btnAddText9, tvText9)
            }
            R.layout.layout_10  -> {
                // Builds the same date string as layout_4, using concatenation.
                tvDate10.text = month4EngAbbr(month) + day+ " · " + week4EngAbbr(week)
                tvTime10.addTextChangedListener(object :TextWatcher{
                    override fun afterTextChanged(s: Editable?) {
                        val calendar1 = Calendar.getInstance()
                        val month1 = calendar1[Calendar.MONTH]
                        val day1 = calendar1[Calendar.DAY_OF_MONTH]
                        val week1 = calendar1[Calendar.DAY_OF_WEEK]
                        tvDate10.text = month4EngAbbr(month1) + day1 + " · " + week4EngAbbr(week1)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }

            R.layout.layout_1 -> {
                setupText(btnAddText, tvText)
                setupRv()
            }
            R.layout.layout_2 -> {
                tvDate2.text = month4Eng(month) +" " +day
                tvWeek2.text = week4Eng(week)
                tvTime2.addTextChangedListener(object :TextWatcher{
                    override fun afterTextChanged(s: Editable?) {
                        val calendar1 = Calendar.getInstance()
                        val month1 = calendar1[Calendar.MONTH]
                        val day1 = calendar1[Calendar.DAY_OF_MONTH]
                        val week1 = calendar1[Calendar.DAY_OF_WEEK]
                        tvDate2.text = month4Eng(month1) +" " +day1
                        tvWeek2.text = week4Eng(week1)
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                })
            }
        }
    }

    private fun setupRv() {
        rv.layoutManager = LinearLayoutManager(context)
        mAdapter = NoticeAdapter()
        // Motion event splitting is turned off, so a touch is not dispatched to two children at
        // once.
        rv.isMotionEventSplittingEnabled = false
        rv.adapter = mAdapter
    }

    /**
     * Only layout_1 uses the list; for any other layout, or for a null list, nothing changes. The
     * protect flag is copied to the adapter before the new data is handed over.
     */
    fun setNoticeList(list: List<StatusBarNotification>?) {
        when(layoutID) {
            R.layout.layout_1 -> {
                list ?: return
                mAdapter?.isMsgProtect = layoutContext.isMsgProtect()
                mAdapter?.replaceData(list)
            }
        }
    }

    /**
     * Picks one of two states from the stored text. When it is null or empty, addView is shown and
     * textView hidden; otherwise textView is shown and addView hidden. Each branch clears the
     * hidden view's click listener, so no stale handler survives when setupText runs again after a
     * save.
     */
    private fun setupText(addView: ViewGroup, textView: View) {
        val text = layoutContext.getLayoutText()
        if(TextUtils.isEmpty(text)) {
            addView.setOnClickListener { showInputDialog() }
            // The add button only works where a dialog can be shown
            addView.visibility = if(layoutContext is AppCompatActivity) View.VISIBLE else View.GONE
            textView.visibility = View.GONE
            textView.setOnClickListener(null)
        }else {
            textView.visibility = View.VISIBLE
            textView.setOnClickListener {
                // The text captured here becomes the dialog's starting value.
                showInputDialog(text)
            }
            // textView is typed as View, so text is set only for these two types; any other view
            // is shown with no text.
            when(textView) {
                is TextView -> textView.text = text
                is TextViewVertical -> textView.text = text
            }

            addView.visibility = View.GONE
            addView.setOnClickListener(null)
        }
    }
    @SuppressLint("CommitTransaction")
    private fun showInputDialog(text: String? = null) {
        // Without an AppCompatActivity there is no support fragment manager, so nothing happens;
        // setupText also hides the add button in that case.
        if(layoutContext is AppCompatActivity) {
            AddTextDialog.newInstance(text).show(
                layoutContext.supportFragmentManager,
                object : AddTextDialog.IAddTextListener {
                    override fun onComplete(text: String?) {
                        // The text must be saved before initView, because setupText reads it back.
                        // initView re-runs the whole branch for layoutID; for layout_1 that
                        // includes setupRv, which installs a new adapter, so the notices need
                        // another setNoticeList call.
                        layoutContext.saveLayoutText(text)
                        initView()
                    }
                }
            )
        }
    }
}
