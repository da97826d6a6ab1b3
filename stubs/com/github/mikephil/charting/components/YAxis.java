/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): a y
 * axis and its limit lines.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private final AxisDependency dependency;
    private boolean drawTopYLabelEntry = true;

    /**
     * Only LEFT exists here; the library also has RIGHT.
     */
    public enum AxisDependency {
        LEFT
    }

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        drawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return drawTopYLabelEntry;
    }
}
