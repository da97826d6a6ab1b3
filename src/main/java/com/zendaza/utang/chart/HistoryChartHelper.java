/*
 * Draws one continuous run of glucose samples on a CombinedChart as a line, with reference
 * readings as red dots and four horizontal limit lines. configureChart sets up touch handling, the
 * marker, the legend and both axes; showHistory then converts the values through UnitConverter,
 * builds x labels, the two line data sets and the limit lines, and hands the result to the chart.
 * Call configureChart before showHistory, because showHistory relies on the y axis range and grid
 * set there. showHistory overwrites the caller's config_values array and bsReferences map with the
 * converted values.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.utang.view.RecordMarkerView;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryChartHelper {
    private Activity activity;
    private CombinedChart chart;
    private AppContext appContext;

    public HistoryChartHelper(Activity activity, CombinedChart chart) {
        this.activity = activity;
        this.chart = chart;
        // The application object is cast to AppContext once here, because every UnitConverter call
        // in this class needs it.
        this.appContext = (AppContext)this.activity.getApplication();

    }

    /**
     * Replaces all left axis limit lines with one line per value, and the colour is chosen by
     * position; limits may hold at most four values, one per entry of colors.
     */
    private void setLimitLines(float[] limits) {

        YAxis leftAxis = chart.getAxisLeft();
        int[] colors = new int[4];

        colors[0] = Color.rgb(255, 153, 51);
        colors[1] = Color.rgb(153, 204, 51);
        colors[2] = Color.rgb(51, 204, 255);
        colors[3] = Color.rgb(63, 51, 255);

        // Clearing first lets showHistory run again without stacking a new set of lines on the old
        // ones.
        leftAxis.getLimitLines().clear();	//去除设置过的限制线
        for (int i = 0; i < limits.length; i++) {
            LimitLine ll = new LimitLine(limits[i]);
            ll.setLineColor(colors[i]);
            leftAxis.addLimitLine(ll);
        }
    }

    /**
     * Sets chart behaviour and axis styling that does not depend on the data; the data itself is
     * supplied later by showHistory.
     */
    public void configureChart() {
        chart.setDragDecelerationFrictionCoef(0.95f);	//摩擦系数（0-1）
        chart.setDragEnabled(true);	//能否拖拽
        chart.setScaleXEnabled(true);	//X轴能否伸缩
        chart.setScaleYEnabled(true);	//Y轴能否伸缩
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(false);

        chart.setPinchZoom(true);

        // 创建并设置MarkerView
        RecordMarkerView mv = new RecordMarkerView(activity, R.layout.custom_marker_view);
        chart.setMarkerView(mv);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setEnabled(false);	//是否显示图例

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(true);	//布局网格线
        xAxis.setDrawAxisLine(true);	//布局坐标轴线
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);	//显示轴类型

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The y bounds go through the same converter as the samples, so the 0 to 25 range is
        // expressed in the same unit as the plotted values.
        leftAxis.setAxisMinimum(
                (float) UnitConverter.toUnitDouble(appContext, 0d));
        leftAxis.setAxisMaximum(
                (float) UnitConverter.toUnitDouble(appContext, 25d));
        leftAxis.setDrawGridLines(true);
        // With force set to true there are exactly six labels spread evenly from minimum to
        // maximum; on an unconverted 0 to 25 range that gives 0, 5, 10, 15, 20 and 25.
        leftAxis.setLabelCount(6, true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setGridColor(
                this.activity.getResources().getColor(R.color.textPrimaryDark));
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value,
                    AxisBase axis) {

                // Every y label gets two decimals, so a tick at 5 is shown as 5.00.
                return String.format("%1.2f", value);
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }


    /**
     * date is the epoch time in milliseconds of the first sample, config_values[i] is the sample
     * taken i × 3 minutes later, and a value of zero or below marks a missing sample; bsReferences
     * uses 1-based sample numbers as keys, so key i + 1 belongs to sample i.
     */
    public void showHistory(long date, float[] config_values,
            HashMap<Integer,Float> bsReferences, AppropriateLimits appropriateLimits) {


        Resources resources = this.activity.getResources();

        // 单位转换
        for (int i = 0; i < config_values.length; i ++) {
            // The caller's array is converted in place, so calling again with the same array
            // converts its values a second time.
            config_values[i] = UnitConverter.toUnitFloat(appContext,
                    config_values[i]);
        }

        // put on a key that already exists only replaces the value and does not change the map's
        // structure, so the iteration over entrySet can go on.
        for(Map.Entry<Integer, Float> entry : bsReferences.entrySet()) {
            Float reference = bsReferences.get(entry.getKey());
            bsReferences.put(entry.getKey(), UnitConverter.toUnitFloat(appContext, reference));
        }

        // If the caller gives no limits, the defaults are used, so the limit lines are always
        // drawn.
        if (appropriateLimits == null) {
            appropriateLimits = AppropriateLimits.createDefault();
        }

        // 设置限制线(上下限注意这里可以根据单位转换)
        float limits[] = new float[4];
        // The order here decides the colour in setLimitLines: index 0 (hyperglycemia) gets the
        // orange line, 1 the green, 2 the light blue and 3 (severe hypoglycemia) the dark blue.
        limits[0] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getHyperglycemia());
        limits[1] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getPostprandial2Hour());
        limits[2] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getHypoglycemia());
        limits[3] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getSevereHypoglycemia());
        setLimitLines(limits);

        // All eight colours are loaded, but this chart only uses legendColors[3], for its single
        // line.
        int legendColors[] = new int[8];

        legendColors[0] = resources
                .getColor(R.color.history_line_chart_legend_1);
        legendColors[1] = resources
                .getColor(R.color.history_line_chart_legend_2);
        legendColors[2] = resources
                .getColor(R.color.history_line_chart_legend_3);
        legendColors[3] = resources
                .getColor(R.color.history_line_chart_legend_4);
        legendColors[4] = resources
                .getColor(R.color.history_line_chart_legend_5);
        legendColors[5] = resources
                .getColor(R.color.history_line_chart_legend_6);
        legendColors[6] = resources
                .getColor(R.color.history_line_chart_legend_7);
        legendColors[7] = resources
                .getColor(R.color.history_line_chart_legend_8);

        //不要使用市时分方式，使用月日时分方式
        final List<String> labels = new ArrayList<String>();
        for (int i = 0; i < config_values.length; i ++) {
            // Each label is the time of its sample: sample 2 is labelled date + 2 × 180,000 ms,
            // six minutes after the first sample.
            long time = date + i * 3 * 60 * 1000;
            Date myDate = new Date(time);
            labels.add(DateFormats.monthDayTimeFormat.format(myDate));
        }

        IAxisValueFormatter xAxisFormat = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are sample indices, so the float is cast to an int to look up the label
                // of that sample.
                return labels.get((int)value);
            }
        };
        chart.getXAxis().setValueFormatter(xAxisFormat);

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<ILineDataSet>();

        ArrayList<Integer> colorList = new ArrayList<Integer>();

        ArrayList<Entry> lineEntries = new ArrayList<Entry>();

        //添加BS参考值的的数据
        ArrayList<Entry> bsEntries = new ArrayList<Entry>();

        // MPAndroidChart colours the segment from entry i to entry i + 1 with colour i. A segment
        // is therefore drawn only if both of its ends are above zero; otherwise it is transparent
        // and the gap stays empty. For values [5, 0, 6] the colours are transparent, transparent
        // and then legend colour 4, so neither segment touching the 0 shows.
        for (int i = 0; i < config_values.length; i ++) {

            if (!(config_values[i] <= 0)) {
                if (config_values.length == (i + 1) ||
                        !(config_values[i + 1] <= 0)) {
                    colorList.add(legendColors[3]);
                }
                else {
                    colorList.add(activity.getResources()
                            .getColor(R.color.transparent));
                }
            }
            else {
                colorList.add(activity.getResources()
                        .getColor(R.color.transparent));
            }

            // Every sample becomes an entry, including the empty ones, so that the x value of an
            // entry stays equal to its sample index.
            lineEntries.add(new Entry(i, config_values[i]));

            //添加BS参考值的的数据
            if (bsReferences.get(i + 1) != null) {
                bsEntries.add(new Entry(i, bsReferences.get(i + 1)));
            }
        }

        LineDataSet set1 = new LineDataSet(lineEntries, "DataSet ");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColors(colorList);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);
        set1.setCircleSize(3f);
        set1.setFillAlpha(65);
        set1.setDrawValues(false);
        set1.setDrawCircleHole(false);
        set1.setHighlightEnabled(false);
        lineDataSets.add(set1); // add the datasets

        //BS参考值的数据集，同折线数据
        LineDataSet bsSet = new LineDataSet(bsEntries, "DataSet ");
        bsSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        bsSet.setCircleColor(Color.RED);
        bsSet.setColor(resources.getColor(R.color.transparent));
        bsSet.setLineWidth(0f);
        bsSet.setCircleSize(3f);
        bsSet.setFillAlpha(65);
        bsSet.setDrawValues(false);
        bsSet.setDrawCircles(true);
        bsSet.setDrawFilled(false);
        bsSet.setDrawCircleHole(false);
        bsSet.setHighlightEnabled(false);
        bsSet.setFillColor(ColorTemplate.getHoloBlue());
        lineDataSets.add(bsSet);

        LineData lineData = new LineData(lineDataSets);

        // The reference set and the sample line both sit inside the LineData; the CombinedData
        // holds no other kind of data here.
        CombinedData combineData = new CombinedData();
        combineData.setData(lineData);

        chart.setData(combineData);

        // Only the redraw is posted to the UI thread; the data was already set on the chart by the
        // calling thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chart.invalidate();
            }
        });
    }
}
