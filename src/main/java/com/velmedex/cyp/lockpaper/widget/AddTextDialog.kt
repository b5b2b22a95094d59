/*
 * Shows a full-screen dialog in which the user edits a piece of text, then hands the result back
 * through a listener. newInstance stores the starting text in the arguments under "text".
 * onViewCreated loads that text into the edit field with the cursor at its end. show records the
 * listener before the dialog appears. The complete button passes the field's current text to the
 * listener and closes the dialog, while the close button only closes it. onStart sizes the window
 * to the display and sets its animation.
 */
package com.velmedex.cyp.lockpaper.widget

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.velmedex.cyp.lockpaper.R

/**
 * 描述: 添加文字弹窗
 *
 */
class AddTextDialog : DialogFragment(), View.OnClickListener {

    /**
     * Set only through show; while it is null, the complete button just dismisses without
     * reporting anything.
     */
    private var l: IAddTextListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_add_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener(this)
        this.view!!.findViewById<TextView>(R.id.btnComplete).setOnClickListener(this)
        // Null when there are no arguments or the text was null; the field then stays empty and
        // the cursor falls back to 0. For "abc" the cursor lands at index 3, after the last
        // character.
        val string = arguments?.getString("text")
        this.view!!.findViewById<EditText>(R.id.etText).setText(string)
        this.view!!.findViewById<EditText>(R.id.etText).setSelection(string?.length ?: 0)
    }

    override fun onStart() {
        super.onStart()
        // The window changes need a dialog; without one, nothing is resized.
        if (dialog != null) {
            val dm = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(dm)
            // Uses the display's full pixel size, for example 1080 by 1920, so the dialog covers
            // the screen instead of wrapping its content.
            dialog!!.window!!.setLayout(dm.widthPixels, dm.heightPixels)
            val wlp = dialog!!.window!!.attributes
            wlp.windowAnimations = R.style.dialog_anim
            // The changed attributes are assigned back so the window applies the new animation.
            dialog!!.window!!.attributes = wlp
        }

    }

    /**
     * Use this overload rather than the plain DialogFragment show so the listener is set; a later
     * call replaces the earlier listener.
     */
    fun show(fm: FragmentManager?, l: IAddTextListener) {
        this.l = l
        val ft = fm?.beginTransaction()
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        super.show(fm, "")
    }

    companion object {
        fun newInstance(text: String? = null): AddTextDialog {
            val dialog = AddTextDialog()

            with(Bundle()) {
                putString("text", text)
                dialog.arguments = this
            }
            return dialog
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.btnClose -> dismiss()
            com.easy.wallpaper.R.id.btnComplete -> {
                // The field is read at tap time, so the listener gets whatever the user typed,
                // including an empty string.
                l?.onComplete(view!!.findViewById<EditText>(R.id.etText).text.toString())
                dismiss()
            }
        }
    }

    interface IAddTextListener {
        fun onComplete(text: String?)
    }

}
