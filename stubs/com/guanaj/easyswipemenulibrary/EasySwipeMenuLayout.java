// Stand-in for EasySwipeMenuLayout (com.guanaj): a row whose children are, in order, the left menu,
// the content and the right menu; a horizontal drag reveals one menu.
package com.guanaj.easyswipemenulibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class EasySwipeMenuLayout extends ViewGroup {
    private final Scroller scroller = new Scroller(getContext());
    private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float downX, downY;
    private int startScroll;
    private boolean dragging;

    public EasySwipeMenuLayout(Context context) {
        super(context);
    }

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This stub takes the menus and content by child position and needs all three children,
        // while the library finds them through its contentView, leftMenuView and rightMenuView
        // attributes.
        View content = getChildAt(1);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int h = content.getMeasuredHeight();
        // Menus take their own width and the content's height.
        for (int i = 0; i < 3; i += 2) {
            View menu = getChildAt(i);
            menu.measure(getChildMeasureSpec(widthMeasureSpec, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getChildAt(1).getMeasuredWidth(), h = getMeasuredHeight();
        getChildAt(0).layout(-getChildAt(0).getMeasuredWidth(), 0, 0, h);
        getChildAt(1).layout(0, 0, w, h);
        getChildAt(2).layout(w, 0, w + getChildAt(2).getMeasuredWidth(), h);
    }

    /** Tracks the gesture; true once it is a horizontal drag, which the parent may then not take. */
    private boolean track(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            downX = e.getX();
            downY = e.getY();
            startScroll = getScrollX();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(e.getX() - downX);
            if (dx > slop && dx > Math.abs(e.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (track(e)) {
            int left = getChildAt(0).getWidth(), right = getChildAt(2).getWidth();
            int x = getScrollX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    scrollTo(Math.max(-left, Math.min(right, startScroll - (int) (e.getX() - downX))), 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A menu stays open when dragged past half its width.
                    dragging = false;
                    int to = x < -left / 2 ? -left : x > right / 2 ? right : 0;
                    scroller.startScroll(x, 0, to - x, 0, 250);
                    invalidate();
            }
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    /** Closes an open menu at once. */
    public void resetStatus() {
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }
}
