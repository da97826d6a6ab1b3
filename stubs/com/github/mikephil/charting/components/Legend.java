/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): the
 * legend's settings, kept as given. Every chart in the app switches its legend off, so the
 * stand-in draws none.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    private boolean enabled = true;
    private LegendForm form;
    private LegendPosition position;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    /**
     * Only these values exist here; the library's LegendForm and LegendPosition have several more.
     */
    public enum LegendForm {
        LINE
    }

    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
