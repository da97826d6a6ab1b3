/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): the
 * line data and the scatter data of a combined chart; lines are drawn first, scatter points over
 * them.
 */
package com.github.mikephil.charting.data;

/**
 * Holds no bar, candle or bubble data, unlike the library's combined data.
 */
public class CombinedData {
    private LineData lineData;
    private ScatterData scatterData;

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(ScatterData data) {
        scatterData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }
}
