/*
 * Holder for one dot: x, y and order are final and fixed by the constructor, while sel and color
 * are mutable state that callers change through the setters; no method here checks any value it is
 * given.
 */
package com.velmedex.cyp.lockpaper.widget;

/**
 * One dot of GestureView: centre, order 0..8, selection and colour.
 */
public class CircleData {
    private final float x;
    private final float y;
    private final int order;
    /**
     * Starts false, as color starts 0, until a setter changes it.
     */
    private boolean sel;
    private int color;

    public CircleData(float x, float y, int order) {
        this.x = x;
        this.y = y;
        this.order = order;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSel() {
        return sel;
    }

    public void setSel(boolean sel) {
        this.sel = sel;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
