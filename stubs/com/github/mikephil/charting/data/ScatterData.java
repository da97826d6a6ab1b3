/*
 * Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting, published on JitPack only): the
 * scatter data sets of a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;

public class ScatterData extends ChartData<ScatterDataSet> {

    public ScatterData(ScatterDataSet... dataSets) {
        super(new ArrayList<>(Arrays.asList(dataSets)));
    }
}
