/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): the
 * shapes of scatter points (the app draws its scatter data on a CombinedChart).
 */
package com.github.mikephil.charting.charts;

public class ScatterChart {

    /**
     * Only CIRCLE exists here; the library also has square, triangle, cross and other shapes.
     */
    public enum ScatterShape {
        CIRCLE
    }

    private ScatterChart() {
    }
}
