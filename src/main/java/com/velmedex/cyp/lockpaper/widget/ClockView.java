/*
 * Draws a clock face with a translucent ring, the numbers 12, 3, 6 and 9, dots at the other hours,
 * and opaque hour and minute hands. setTime splits a timestamp into hour and minute and redraws.
 * onDraw then paints the ring, the marks and the hands in that order, around the centre that
 * drawOutCircle moves the canvas to.
 */
package com.velmedex.cyp.lockpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockView extends View {

    private int hour = 0;
    private int minute = 0;

    private int radius;  //半径
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;  //数字大小
    private float stokeWidth;  //圆圈线宽
    private float indicatorW;
    private SimpleDateFormat sdf;

    public ClockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.argb(153, 255, 255, 255));
        textSize = 40;
        paint.setTextSize(textSize);

        stokeWidth = 10;
        indicatorW = 10;

        // hh gives the hour on a 12-hour clock, 01 to 12, and the comma is what setTime splits on.
        sdf = new SimpleDateFormat("hh,mm");
    }

    public void setTime (long time) {
        String[] s = sdf.format(new Date(time)).split(",");

        hour = Integer.parseInt(s[0]);
        minute = Integer.parseInt(s[1]);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        radius = Math.min(w, h) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Must run first: its translate to the centre is never undone, and the marks and hands are
        // drawn around that origin.
        drawOutCircle(canvas);
        drawMark(canvas);
        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        // The hands are opaque; the ring, dots and numbers keep the translucent colour.
        int color = paint.getColor();
        paint.setColor(Color.WHITE);

        //绘制时针
        canvas.save();
        // Integer degrees from 12: 30 per hour plus half a degree per minute, truncated; e.g. 3:30
        // gives 90 + 15 = 105.
        canvas.rotate(360 * hour / 12 + minute / 2);  //旋转画布，使时针指向当前时间
        canvas.drawRoundRect(new RectF(-indicatorW / 2, -radius * 2 / 5,
                        indicatorW / 2, indicatorW / 2), indicatorW / 2, indicatorW / 2,
                paint);
        canvas.restore();

        //绘制分针
        canvas.save();
        // Six degrees per minute; 15 minutes gives 90, pointing at 3.
        canvas.rotate(360 * minute / 60);
        canvas.drawRoundRect(new RectF(-indicatorW / 2, -radius * 3 / 5,
                        indicatorW / 2, indicatorW / 2), indicatorW / 2, indicatorW / 2,
                paint);
        canvas.restore();
        paint.setColor(color);
    }

    private void drawMark(Canvas canvas) {
        //绘制 6 3 12 9
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 12; i ++) {
            if (i % 3 == 0) {
                String num = "";
                int k = i/3;
                if (k == 0) {
                    num = "6";
                } else if (k == 1) {
                    num = "3";
                } else if (k == 2) {
                    num = "12";
                } else if (k == 3) {
                    num = "9";
                }

                // Angles 0, 270, 540 and 810 put the text below, right, above and left of centre,
                // which is why k 0 to 3 maps to 6, 3, 12 and 9.
                drawNum(canvas, 90 * i, num);
            } else {
                canvas.save();

                canvas.rotate(i * 30);
                canvas.drawCircle(-5, -(radius - stokeWidth - textSize / 2), 5, paint);

                canvas.restore();
            }
        }
    }

    private void drawOutCircle(Canvas canvas) {
        //绘制外圈
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stokeWidth);
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawCircle(0, 0, radius - stokeWidth / 2, paint);
    }

    private void drawNum(Canvas canvas, int angle, String text) {
        Rect bound = new Rect();
        float w = paint.measureText(text);
        paint.getTextBounds(text, 0, text.length(), bound);
        // Rotate, move out, then rotate back, so the text reaches the rim but stays upright.
        canvas.rotate(angle);
        canvas.translate(0, radius - bound.height() - stokeWidth);
        canvas.rotate(-angle);

        canvas.drawText(text, -w / 2, bound.height() / 2, paint);

        // Undo the move step by step, since nothing was saved, so the next number starts again
        // from the centre.
        canvas.rotate(angle);
        canvas.translate(0, -(radius - bound.height() - stokeWidth));
        canvas.rotate(-angle);
    }
}
