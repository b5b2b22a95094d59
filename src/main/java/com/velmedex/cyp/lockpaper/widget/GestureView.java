/*
 * Lets the user draw an unlock pattern over a 3 by 3 grid of dots. A touch that comes within a
 * dot's large radius selects that dot once and extends a path from the previous dot. A loose line
 * follows the finger from the last selected dot. When the finger lifts, the selected dot indices
 * are joined into a string and reported to the listener. Further touches are then ignored until
 * resetView clears the selection.
 */
package com.velmedex.cyp.lockpaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GestureView extends View{
    //界面上的点
    private List<CircleData> circleDataList = new ArrayList<>();
    private List<CircleData> selCircleDataList = new ArrayList<>();
    private float bigSpotRad;  //大点(背景覆盖范围)
    private float smallSpotRad;  //小点
    private float gap;  //大点之间间隔
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private boolean canDraw = true;
    private boolean isColorful;
    private Random random = new Random();

    //绘图
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private IGestureResult listener;

    public GestureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureResultListener (IGestureResult listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(w, h);
        // Forces a square of the shorter measured side, so the grid's columns and rows match.
        setMeasuredDimension(min, min);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.e("sda", "onSizeChanged: w=" + w + " h=" + h);
        // Six big radii plus two gaps fill the width, so gap is w/6; e.g. w 900 gives radius 100,
        // gap 150 and centres at 100, 450 and 800.
        bigSpotRad = w / 9f;
        smallSpotRad = bigSpotRad / 6;
        gap = (w - bigSpotRad * 3 * 2) / 2;

        circleDataList.clear();
        for (int i = 0; i < 9; i++) {
            // Index i sits in column i % 3 and row i / 3, so 0 is top left and 8 bottom right.
            float x = bigSpotRad + (gap + bigSpotRad * 2) * (i % 3);
            float y = bigSpotRad + (gap + bigSpotRad * 2) * (i / 3);
            circleDataList.add(new CircleData(x, y, i));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPath(canvas);
        drawSpot(canvas);
    }

    //绘制路径
    private void drawPath(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(51, 255, 255, 255));
        paint.setStrokeWidth(20);

        // A start of 0,0 means no dot is selected yet; laid-out centres never sit at 0, because
        // each lies at least one big radius in from the edge.
        if (startX != 0 && startY != 0 && canDraw) {
            canvas.drawLine(startX,startY,endX,endY,paint);
        }
        canvas.drawPath(path,paint);
    }

    //绘制点
    private void drawSpot(Canvas canvas) {
        // Clears the stroke style and width set by drawPath, so the dots are filled.
        paint.reset();
        if (!isColorful) {
            paint.setColor(Color.parseColor("#b4b7be"));
        }
        for (int i = 0, size = circleDataList.size(); i < size; i++) {
            if (isColorful) {
                paint.setColor(circleDataList.get(i).getColor());
            }
            float x = circleDataList.get(i).getX();
            float y = circleDataList.get(i).getY();

            if (circleDataList.get(i).isSel()) {
                canvas.drawCircle(x,y, bigSpotRad, paint); //选中的大背景
            } else {
                canvas.drawCircle(x,y, smallSpotRad, paint);   //默认的小点
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a finished gesture, every touch is consumed and ignored until resetView.
        if (!canDraw) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(x,y);
                break;

            case MotionEvent.ACTION_MOVE:
                startMove(x,y);
                break;

            case MotionEvent.ACTION_UP:
                stopTouch();
                break;

            default:
                break;
        }
        return true;
    }

    //终止触摸
    private void stopTouch() {
        canDraw = false;
        invalidate();

        // Orders are joined in selection order; e.g. dots 0, 1, 2, 5 give "0125", and fewer than
        // four dots count as a failure.
        String res = "";
        for (CircleData info : selCircleDataList) {
            res += info.getOrder();
        }

        if (listener != null) {
            if (res.trim().length() < 4) {
                listener.onCanvasFailed();
            } else {
                listener.onCanvasSuccess(res);
            }
        }
    }

    //重置View
    public void resetView() {
        for (CircleData circleData : circleDataList) {
            circleData.setSel(false);
        }
        selCircleDataList.clear();
        startX = 0;
        startY = 0;
        // Turns touch input back on after stopTouch turned it off.
        canDraw = true;

        path.reset();
        invalidate();
    }

    //开始移动
    private void startMove(float x, float y) {
        endX = x;
        endY = y;
        isInCircle(x,y);
        invalidate();
    }

    //开始触摸，触摸点不在圈里时清除起点
    private void startTouch(float x, float y) {
        // A down inside a dot already selects it; elsewhere the start is cleared, so no loose line
        // is drawn.
        if (!isInCircle(x,y)) {
            startX = 0;
            startY = 0;
        }
    }

    private boolean isInCircle(float x, float y) {
        for (int i = 0, size = circleDataList.size(); i < size; i++) {
            CircleData info = circleDataList.get(i);
            // A hit is a touch within the big radius of a centre; the first hit dot in index order
            // wins.
            double s = Math.abs(Math.sqrt(Math.pow(info.getX() - x, 2) + Math.pow(info.getY() - y, 2)));
            if (s <= bigSpotRad) {
                if (!isSel(info)) {
                    // lineTo runs from the point of the last moveTo, joining the previous dot to
                    // this one; the first dot only sets the start.
                    if (startX != 0 && startY != 0) {
                        path.lineTo(info.getX(),info.getY());
                    }
                    startX = info.getX();
                    startY = info.getY();
                    info.setSel(true);

                    path.moveTo(startX,startY);
                    selCircleDataList.add(info);
                }
                // An already selected dot still counts as a hit but is not added again, so each
                // dot appears at most once.
                return true;
            }
        }
        return false;
    }

    private boolean isSel(CircleData info) {
        for (CircleData data : selCircleDataList) {
            if (data.getOrder() == info.getOrder()) {
                return true;
            }
        }
        return false;
    }

    public interface IGestureResult {
        void onCanvasSuccess (String pwd);
        void onCanvasFailed();
    }

    public void setColorful(boolean colorful) {
        isColorful = colorful;
        if (isColorful) {
            //随机生成每个点的颜色
            for (CircleData data : circleDataList) {
                // Each channel falls in 55 to 254. The colours go onto the current dot objects,
                // which onSizeChanged replaces, so call this after layout.
                data.setColor(Color.argb(255, random.nextInt(200) + 55, random.nextInt(200) + 55, random.nextInt(200) + 55));
            }
        }
        invalidate();
    }
}
