/*
 * Fills a PIN keypad grid from string keys. "del" shows the delete icon and no text, and an empty
 * string is a blank cell. Every other key gets a click listener on its number and an oval
 * background that shows only while pressed. The press colour is faint white, or a random tint when
 * the colorful flag is on.
 */
package com.velmedex.cyp.lockpaper.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmedex.cyp.lockpaper.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Random

class PwdNumAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_pwd_num) {

  /**
   * Setting this redraws all keys so their press colours switch between plain and random.
   */
  var isColorful = false
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  /**
   * One generator is shared by all keys, and each bind picks a fresh tint.
   */
  private val random = Random()

  override fun convert(helper: BaseViewHolder?, item: String?) {
    val tv = helper?.getView<TextView>(R.id.tvNum)
    val img = helper?.getView<ImageView>(R.id.imgDel)
    if (item == "del") {
      img?.visibility = View.VISIBLE
      tv?.text = ""
    } else {
      tv?.text = item
      img?.visibility = View.INVISIBLE
    }

    // Blank cells get neither a click listener nor a press background.
    if (item != "") {
      // Taps are delivered through the adapter's child-click listener for tvNum, not as item
      // clicks.
      helper?.addOnClickListener(R.id.tvNum)
      tv?.background = generateShape(tv, isColorful)
    }
  }


  private fun generateShape(tv: TextView?, colorful: Boolean): StateListDrawable {
    val drawablePressed = GradientDrawable()
    drawablePressed.shape = GradientDrawable.OVAL
    // The oval takes the view's current height, which is 0 before the first layout pass.
    drawablePressed.setSize(tv?.height ?: 0, tv?.height ?: 0)
    if (!colorful) {
      drawablePressed.setColor(Color.argb(51, 255, 255, 255))
    } else {
      // Each channel falls in 50 to 249 at alpha 151. For example, nextInt returning 0, 100 and
      // 199 gives RGB 50, 150 and 249.
      drawablePressed.setColor(
        Color.argb(
          151,
          random.nextInt(200) + 50,
          random.nextInt(200) + 50,
          random.nextInt(200) + 50
        )
      )
    }

    val drawableNormal = GradientDrawable()
    drawableNormal.shape = GradientDrawable.OVAL
    drawableNormal.setSize(tv?.height ?: 0, tv?.height ?: 0)
    drawableNormal.setColor(Color.TRANSPARENT)

    // The pressed state must be added first. A StateListDrawable uses the first entry that
    // matches, and the empty state set matches every state.
    val states = StateListDrawable()
    states.addState(intArrayOf(android.R.attr.state_pressed), drawablePressed)
    states.addState(intArrayOf(), drawableNormal)
    return states
  }

}
