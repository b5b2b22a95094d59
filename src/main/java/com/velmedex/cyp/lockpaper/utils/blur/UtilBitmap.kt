package com.velmedex.cyp.lockpaper.utils.blur

import android.content.Context
import android.graphics.Bitmap

/**
 * Pure-code blur (no RenderScript): box blur on a quarter-size copy, scaled back up.
 */
object UtilBitmap {
    private const val SCALE = 4

    fun blurBitmap(context: Context, bitmap: Bitmap, radius: Float): Bitmap {
        val w = Math.max(1, bitmap.width / SCALE)
        val h = Math.max(1, bitmap.height / SCALE)
        var px = IntArray(w * h)
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(px, 0, w, 0, 0, w, h)
        val r = Math.max(1, (radius / SCALE).toInt())
        // Two horizontal + vertical rounds come close to a gaussian.
        repeat(2) {
            px = boxBlur(px, w, h, r, true)
            px = boxBlur(px, w, h, r, false)
        }
        val small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        small.setPixels(px, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }

    // Averages each channel over 2r+1 pixels along one axis, repeating the edge pixels.
    private fun boxBlur(src: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean): IntArray {
        val out = IntArray(src.size)
        val n = 2 * r + 1
        for (y in 0 until h) for (x in 0 until w) {
            var a = 0
            var red = 0
            var g = 0
            var b = 0
            for (k in -r..r) {
                val p = if (horizontal) src[y * w + (x + k).coerceIn(0, w - 1)] else src[(y + k).coerceIn(0, h - 1) * w + x]
                a += p ushr 24
                red += p shr 16 and 0xff
                g += p shr 8 and 0xff
                b += p and 0xff
            }
            out[y * w + x] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
        }
        return out
    }
}
