/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): a
 * point, here a marker view's offset from the point it marks.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
