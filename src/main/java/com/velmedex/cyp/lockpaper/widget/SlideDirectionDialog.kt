/*
 * Shows a three-choice dialog for picking a slide direction, coded as 0 for left, 1 for up and 2
 * for right. onViewCreated wires the three buttons to onClick and highlights the stored choice
 * from getUnlockDirect without reporting it. A tap goes through onClick to setSelStatus. That
 * method highlights the chosen icon and label, passes the index to the listener given to show,
 * closes the dialog and saves the index.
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
import android.widget.ImageView
import android.widget.TextView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.utils.getUnlockDirect
import com.velmedex.cyp.lockpaper.utils.saveUnlockDirect

class SlideDirectionDialog : DialogFragment(), View.OnClickListener {

    interface SlideDirectionClickListener {
        fun onClick(direct: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the platform title bar and applies the app's dialog style; setStyle only takes
        // effect before the dialog is created, so it belongs in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dialog_slide, container, false)
    }

    /**
     * Throws a NullPointerException when no view exists, so it is only usable between onCreateView
     * and onDestroyView.
     */
    private fun requireView(): View = view!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.btnLeft).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btnUp).setOnClickListener(this)
        requireView().findViewById<View>(R.id.btnRight).setOnClickListener(this)

        // Falls back to 0 (left) when no context is attached; isClick is false, so this first
        // highlight neither calls the listener nor dismisses the dialog.
        setSelStatus(context?.getUnlockDirect() ?: 0, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            val dm = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(dm)
            // Sizes the dialog to 85% of the display width, e.g. 1080 px gives 918 px, while the
            // height follows the content.
            window!!.setLayout((dm.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Set only through show and held only in this instance; while it is null, a tap still
     * highlights, closes and saves.
     */
    private var l:SlideDirectionClickListener? = null
    fun show(fm: FragmentManager?,l:SlideDirectionClickListener){
        val ft = fm?.beginTransaction()
        this.l = l
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        super.show(fm,"")
    }

    /**
     * Maps each button to its direction index; any other view id does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            com.easy.wallpaper.R.id.btnLeft  ->{
                setSelStatus(0,true)
            }
            com.easy.wallpaper.R.id.btnUp  ->{
                setSelStatus(1,true)
            }

            com.easy.wallpaper.R.id.btnRight  ->{
                setSelStatus(2,true)
            }
        }


    }

    /**
     * For 0, 1 or 2, exactly one icon and its label are selected; any other value leaves every
     * selection unchanged.
     */
    private fun setSelStatus(dir:Int,isClick:Boolean){
        when(dir){
            0  ->{
                requireView().findViewById<ImageView>(R.id.imgLeft).isSelected = true
                requireView().findViewById<TextView>(R.id.tvLeft).isSelected = true
                requireView().findViewById<ImageView>(R.id.imgUp).isSelected = false
                requireView().findViewById<ImageView>(R.id.imgRight).isSelected = false
                requireView().findViewById<TextView>(R.id.tvUp).isSelected = false
                requireView().findViewById<TextView>(R.id.tvRight).isSelected = false
            }
            1  ->{
                requireView().findViewById<ImageView>(R.id.imgLeft).isSelected = false
                requireView().findViewById<ImageView>(R.id.imgUp).isSelected = true
                requireView().findViewById<ImageView>(R.id.imgRight).isSelected = false
                requireView().findViewById<TextView>(R.id.tvLeft).isSelected = false
                requireView().findViewById<TextView>(R.id.tvUp).isSelected = true
                requireView().findViewById<TextView>(R.id.tvRight).isSelected = false
            }
            2  ->{
                requireView().findViewById<ImageView>(R.id.imgLeft).isSelected = false
                requireView().findViewById<ImageView>(R.id.imgUp).isSelected = false
                requireView().findViewById<ImageView>(R.id.imgRight).isSelected = true
                requireView().findViewById<TextView>(R.id.tvLeft).isSelected = false
                requireView().findViewById<TextView>(R.id.tvUp).isSelected = false
                requireView().findViewById<TextView>(R.id.tvRight).isSelected = true
            }
            else ->{

            }
        }
        // The listener hears the choice before dismiss, and the choice is saved last, only if a
        // context is still attached.
        if(isClick) {
            l?.onClick(dir)
            dismiss()
            context?.apply { saveUnlockDirect(dir) }
        }
    }


}
