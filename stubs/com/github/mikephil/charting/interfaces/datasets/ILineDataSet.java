/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): a
 * line data set as LineData holds it.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {

    void setVisible(boolean visible);

    boolean isVisible();
}
