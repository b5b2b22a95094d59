package com.velmedex.cyp.lockpaper.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Vertical text: characters run top to bottom in columns, the first column on the right. Each
 * character is centred in a square cell 1.25 times the text size; white, 18sp.
 */
class TextViewVertical(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }
    private val cell = paint.textSize * 1.25f
    private var rows = 1  //每列字数, onMeasure算出

    var text: String? = null
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val n = text?.length ?: 0
        // Unbounded height: one column; otherwise as many rows as fit.
        val fit = ((MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom) / cell).toInt()
        rows = Math.max(1, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) n else Math.min(n, fit))
        val cols = (n + rows - 1) / rows
        setMeasuredDimension(
            resolveSize((cols * cell).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((rows * cell).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val t = text ?: return
        val fm = paint.fontMetrics
        for (i in t.indices) {
            // Centre each character in its cell.
            val x = width - paddingRight - (i / rows + 1) * cell + (cell - paint.measureText(t, i, i + 1)) / 2
            val y = paddingTop + (i % rows + 0.5f) * cell - (fm.ascent + fm.descent) / 2
            canvas.drawText(t, i, i + 1, x, y, paint)
        }
    }
}
