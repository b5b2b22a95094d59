/*
 * Shows entry progress of a four-digit code as four dots in a row: positions up to index are drawn
 * large and opaque, the rest small and translucent. setIndex and reset move the index and redraw.
 * setColorful gives each filled dot its own random colour.
 */
package com.velmedex.cyp.lockpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.velmedex.cyp.lockpaper.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NumPwdIndicator extends View {

    /**
     * -1 fills no dot; 0 fills the first, and 3 or more fills all four.
     */
    private int index = -1;
    private boolean isColorful;
    private List<Integer> colors = new ArrayList<>();
    private int width;
    private int height;
    private Paint mPaint;
    private float smallR;
    private float largeR;
    private float spotDis; //两圈圆心距离

    private Random random = new Random();

    public NumPwdIndicator(Context context) {
        this(context, null);
    }

    public NumPwdIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallR = DensityUtil.dip2px(6f) / 2f;
        largeR = DensityUtil.dip2px(12f) / 2f;

        // Centres sit six large radii apart, leaving four radii between neighbouring dots.
        spotDis = largeR * 6f;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    public void setColorful(boolean colorful) {
        isColorful = colorful;
        if (isColorful) {
            colors.clear();
            for (int i = 0; i < 4; i++) {
                // Channels fall in 50 to 249; colours are chosen only here, so onDraw uses the
                // last set while colourful.
                colors.add(Color.argb(255, random.nextInt(200) + 50, random.nextInt(200) + 50, random.nextInt(200) + 50));
            }
        }
        invalidate();
    }

    public void reset() {
        index = -1;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < 4; i++) {
            // The row is centred on the view: e.g. width 600 and spotDis 108 give x of 138, 246,
            // 354 and 462, symmetric about 300.
            float x = width/2 - spotDis * 3f / 2f + i * spotDis;
            float y = height / 2;
            if (index >= i) {
                if (isColorful) {
                    mPaint.setColor(colors.get(i));
                } else {
                    mPaint.setColor(Color.argb(255,255,255,255));
                }
                canvas.drawCircle(x, y, largeR, mPaint);
            } else {
                mPaint.setColor(Color.argb(153, 255, 255, 255));
                canvas.drawCircle(x, y, smallR, mPaint);
            }
        }
    }
}
