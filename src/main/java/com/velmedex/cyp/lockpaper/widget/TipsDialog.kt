/*
 * Shows a confirm-style dialog with a message and two buttons whose captions can be overridden.
 * newInstance stores the message and optional captions in the arguments bundle, and onViewCreated
 * reads them back into the views. A tap on either button calls onCancel or onCommand on the
 * listener, then dismisses the dialog.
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
import android.widget.TextView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.callback.IDialogButtonClick

class TipsDialog : DialogFragment(), View.OnClickListener {

    companion object {
        /**
         * Captions left null keep the layout's own button text, because onViewCreated only
         * overwrites them when non-null.
         */
        fun newInstance(content: String?, cancelBtn: String? = null, commandBtn: String? = null) = TipsDialog().apply {
            val bun = Bundle()
            bun.putString("content", content)
            bun.putString("cancelBtn", cancelBtn)
            bun.putString("commandBtn", commandBtn)
            arguments = bun
        }
    }

    /**
     * Set by show; while it is null, a button tap just closes the dialog.
     */
    var listener: IDialogButtonClick? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_command, container, false)
    }

    private fun requireView(): View = view!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.btnCancel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnCommand).setOnClickListener(this)

        val content = arguments?.getString("content")
        val cancelBtn = arguments?.getString("cancelBtn")
        val commandBtn = arguments?.getString("commandBtn")
        requireView().findViewById<TextView>(R.id.tvTitle).text = content
        if (null != cancelBtn) requireView().findViewById<TextView>(R.id.btnCancel).text = cancelBtn
        if (null != commandBtn) requireView().findViewById<TextView>(R.id.btnCommand).text = commandBtn
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            // Sizes the dialog to 80% of the display width, e.g. 1080 px gives 864 px; the height
            // wraps the content.
            window!!.setLayout((dm.widthPixels * 0.80).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(fm: FragmentManager?, listener: IDialogButtonClick) {
        val ft = fm?.beginTransaction()
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        super.show(fm, "tipsDialog")
        // Assigned after show is called, which is enough because show commits its transaction
        // rather than building the view at once.
        this.listener = listener
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.btnCancel -> listener?.onCancel()
            com.easy.wallpaper.R.id.btnCommand -> listener?.onCommand()
        }
        // Runs after either button and for any other view id, so the dialog closes even when no
        // listener is set.
        dismiss()
    }
}
