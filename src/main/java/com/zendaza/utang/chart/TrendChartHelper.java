/*
 * Overlays several days of glucose samples on one CombinedChart whose x axis is a single day split
 * into 3-minute slots, 0 to 480. showHistory splits a continuous run of samples starting at date
 * into one line per calendar day, adds red scatter dots for reference readings and yellow dots for
 * user records, and sets the limit lines. After the redraw, bindDayToggles gives each day a
 * CheckBox that shows or hides that day's line and its dots. Call configureChart first, because it
 * sets scatterSizePx and the x axis time formatter. lineData, scatterData and the two scatter-set
 * maps are shared between showHistory and the toggle listeners.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.utang.view.RecordMarkerView;
import com.zendaza.xuetang.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrendChartHelper {

    private Activity activity;
    private CombinedChart chart;
    private AppContext appContext;

    /**
     * showHistory replaces this with a new LineData on each call; the toggle listeners read the
     * field when they are clicked, so they always act on the latest data.
     */
    private LineData lineData = new LineData();
    private ScatterData scatterData = new ScatterData();
    private float scatterSizePx;	//散点图点的大小

    /**
     * Keyed by day index, which is also the position of that day's line in lineData, so a toggle
     * can find the dots that belong to its line.
     */
    private HashMap<Integer, ScatterDataSet> referenceScatterSets = new HashMap<Integer, ScatterDataSet>();
    private HashMap<Integer, ScatterDataSet> recordScatterSets = new HashMap<Integer, ScatterDataSet>();

    /**
     * checkBoxes[i] controls day i, so there must be at least as many boxes as day lines, and
     * showHistory draws up to eight of those.
     */
    private CheckBox[] checkBoxes;
    private Handler handler = new Handler();

    public TrendChartHelper(Activity activity, CombinedChart chart,
            CheckBox[] checkBoxes) {
        this.activity = activity;
        this.chart = chart;
        this.appContext = (AppContext)this.activity.getApplication();
        this.checkBoxes = checkBoxes;
    }

    /**
     * 动态随着折线的添加，显示每条折线当天的日期
     */
    private void bindDayToggles(Date date) {

        String dateStr = DateFormats.monthDayFormat.format(date);

        for (int i = 0; i < lineData.getDataSetCount(); i ++) {
            CheckBox checkBox = checkBoxes[i];

            checkBox.setVisibility(View.VISIBLE);
            //计算出真实的日期
            long time = date.getTime() + 1l * i * 24 * 60 * 60  * 1000;
            String showText = DateFormats.monthDayFormat.format(time);
            checkBox.setText(showText);

            // index is copied into a final local so that each listener keeps its own day, not the
            // loop counter.
            final int index = i;

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Hiding a day hides its line and both of its scatter sets, and turns off
                    // highlighting on the dots, so a tap cannot pick a point that is not drawn.
                    lineData.getDataSets().get(index).setVisible(isChecked);

                    //对应的散点图也要隐藏起来
                    ScatterDataSet scatterSet = referenceScatterSets.get(index);
                    if (scatterSet != null) {
                        scatterSet.setVisible(isChecked);
                        scatterSet.setHighlightEnabled(isChecked);
                    }

                    ScatterDataSet recordScatterSet = recordScatterSets.get(index);
                    if (recordScatterSet != null) {
                        recordScatterSet.setVisible(isChecked);
                        recordScatterSet.setHighlightEnabled(isChecked);
                    }

                    chart.invalidate();
                    // Marker drawing is switched off for this redraw and switched back on by a
                    // runnable posted to the chart's message queue, which runs after this handler
                    // returns.
                    chart.setDrawMarkerViews(false);
                    chart.post(new Runnable() {

                        @Override
                        public void run() {
                            chart.setDrawMarkerViews(true);
                        }
                    });
                }
            });
        }
        // toggles of days that an earlier call showed and this one has not are hidden again
        for (int i = lineData.getDataSetCount(); i < checkBoxes.length; i ++) {
            checkBoxes[i].setVisibility(View.GONE);
        }
    }

    /**
     * Like the limit lines of the history chart: existing lines are cleared first, and each value
     * gets the colour at its position, so there can be at most four values.
     */
    private void setLimitLines(float[] limits) {

        YAxis leftAxis = chart.getAxisLeft();
        int[] colors = new int[4];

        colors[0] = Color.rgb(255, 153, 51);
        colors[1] = Color.rgb(153, 204, 51);
        colors[2] = Color.rgb(51, 204, 255);
        colors[3] = Color.rgb(63, 51, 255);

        leftAxis.getLimitLines().clear();
        for (int i = 0; i < limits.length; i++) {
            LimitLine ll = new LimitLine(limits[i]);
            ll.setLineColor(colors[i]);
            leftAxis.addLimitLine(ll);
        }
    }

    /**
     * Must run before showHistory: the scatter dot size is computed here, as 6 dp converted to
     * pixels for this screen's density.
     */
    public void configureChart() {

        scatterSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                6f, this.activity.getResources().getDisplayMetrics());

        chart.setDragDecelerationFrictionCoef(0.95f);	//摩擦系数（0-1）
        chart.setDragEnabled(true);	//能否拖拽
        chart.setScaleXEnabled(true);	//X轴能否伸缩
        chart.setScaleYEnabled(true);	//Y轴能否伸缩
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(true);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        // 创建并设置MarkerView
        RecordMarkerView mv = new RecordMarkerView(activity, R.layout.custom_marker_view);
        mv.setChartView(chart);
        chart.setMarker(mv);

        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        l.setEnabled(false);	//是否显示图例

        // Midnight of the day the chart is configured; the x labels show only the time of day, so
        // the date part is never displayed.
        final Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(true);	//布局网格线
        xAxis.setDrawAxisLine(true);	//布局坐标轴线
        xAxis.setAxisMaximum(481);
        xAxis.setAxisMinimum(0);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);	//显示轴类型
        // Forcing five evenly spaced labels over 0 to 480 puts them at slots 0, 120, 240, 360 and
        // 480, that is in six-hour steps.
        xAxis.setLabelCount(5, true);	//x轴显示几个值
        xAxis.setAvoidFirstLastClipping(true);



        IAxisValueFormatter xAxisFormat = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // A slot number is turned into a time by adding slot × 180,000 ms to midnight;
                // slot 20 is shown as one hour after midnight.
                return DateFormats.timeFormat.format(new Date(
                        calendar.getTimeInMillis() + (long)(value * 1000 * 3 * 60)));
            }
        };
        xAxis.setValueFormatter(xAxisFormat);
        //图表数据集的数值是使用索引设定的，注意索引不要取错了
        xAxis.setAxisMaximum(480);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The y bounds go through the same converter as the samples, so the axis and the data use
        // the same unit.
        leftAxis.setAxisMinimum(
                (float) UnitConverter.toUnitDouble(appContext, 0d));
        leftAxis.setAxisMaximum(
                (float) UnitConverter.toUnitDouble(appContext, 25d));
        leftAxis.setLabelCount(6, true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);


        leftAxis.setValueFormatter(new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.format("%1.2f", value);
            }
        });

        leftAxis.setGridColor(this.activity.getResources()
                .getColor(R.color.textPrimaryDark));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


    }


    /**
     * date is the epoch time in milliseconds of the first sample, and config_values[i] is the
     * sample taken i × 3 minutes later. bsReferences uses 1-based sample numbers as keys, records
     * are the user records to mark, and appropriateLimits may be null. The caller's array and
     * BgReference objects are changed in place.
     */
    public void showHistory(final long date, float[] config_values,
                            HashMap<Integer,BgReference> bsReferences, List<UserRecord> records, AppropriateLimits appropriateLimits) {

        // 单位转换
        for (int i = 0; i < config_values.length; i ++) {
            config_values[i] = UnitConverter.toUnitFloat(appContext,
                    config_values[i]);
        }

        for(Map.Entry<Integer, BgReference> entry : bsReferences.entrySet()) {
            // Each reference is stored as its converted value times ten, cast to an int, and is
            // divided by 10f again when its dot entry is built below.
            Integer reference = bsReferences.get(entry.getKey())
                    .getReference();
            bsReferences.get(entry.getKey()).setReference(
                    (int)(UnitConverter.toUnitInt(appContext, reference) * 10.0));
        }

        if (appropriateLimits == null) {
            appropriateLimits = AppropriateLimits.createDefault();
        }

        // 设置限制线(上下限注意这里可以根据单位转换)
        float limits[] = new float[4];
        limits[0] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getHyperglycemia());
        limits[1] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getPostprandial2Hour());
        limits[2] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getHypoglycemia());
        limits[3] = (float) UnitConverter.toUnitInt(appContext, appropriateLimits.getSevereHypoglycemia());
        setLimitLines(limits);

        Resources resources = this.activity.getResources();

        ArrayList<List<Float>> datas = new ArrayList<List<Float>>();
        ArrayList<List<Entry>> entries = new ArrayList<List<Entry>>();
        ArrayList<List<Entry>> recordEntries = new ArrayList<List<Entry>>();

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

        HashMap<Integer, ArrayList<UserRecord>> recordsByIndex =
                new HashMap<Integer, ArrayList<UserRecord>>();
        // Midnight of the first sample's day is found by formatting date with dayFormat and
        // parsing the text back, which drops the time part.
        Date myDate = new Date(date);
        String myDateStr = DateFormats.dayFormat.format(myDate);

        Date curDate = null;
        try {
            curDate = DateFormats.dayFormat.parse(myDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // 当天0点起的3分钟索引
        int startIndex = (int) ((myDate.getTime() - curDate.getTime()) / 1000 / 60 / 3);

        for (int j = 0; j < records.size(); j ++) {
            long timestamp = records.get(j).getTimestamp();
            // Records are grouped by their sample index counted from date, not by their slot in
            // the day. Integer division truncates, so a record 4 min 59 s after date belongs to
            // sample 1.
            int index = (int)((new Date(timestamp).getTime() - myDate.getTime())
                    / 1000 / 60 / 3);

            if (recordsByIndex.get(index) == null) {
                recordsByIndex.put(index, new ArrayList<UserRecord>());
            }
            recordsByIndex.get(index).add(records.get(j));
        }

        Iterator<Map.Entry<Integer, ArrayList<UserRecord>>> recordsIt = 
                recordsByIndex.entrySet().iterator();

        // i walks through the samples, and k counts day lines. The first day starts at slot
        // startIndex, every later day at slot 0, and a day ends when j reaches 480. With
        // startIndex 470 and 25 samples, day 0 gets samples 0 to 9 (slots 470 to 479) and day 1
        // gets samples 10 to 24 (slots 0 to 14). With no samples, no day list is created.
        for (int i = 0, k = 0; i < config_values.length; ) {
            datas.add(new ArrayList<Float>());
            entries.add(new ArrayList<Entry>());
            recordEntries.add(new ArrayList<Entry>());

            int j = 0;
            if (i == 0) {
                j = startIndex;
            }

            for (; j < 480; j ++) {
                if (i == config_values.length) {
                    break;
                }
                datas.get(k).add(config_values[i]);

                // A reference dot goes one slot to the right of its sample, except in slot 479,
                // where it stays at j so that it does not pass the end of the day. The Message
                // stored as the entry's data object carries what = 4 and the reading's time as
                // text.
                int index = i + 1;
                if (bsReferences.get(index) != null) {
                    Message message = new Message();
                    message.obj = DateFormats.timeFormat.format(
                            new Date(bsReferences.get(index).getTimestamp()));
                    message.what = 4;
                    if (j + 1 < 480) {
                        entries.get(k).add(new Entry(j + 1,
                                bsReferences.get(index).getReference() / 10f, message));
                    } else {
                        entries.get(k).add(new Entry(j,
                                bsReferences.get(index).getReference() / 10f, message));
                    }

                }
                //数据集取值应为数组的下标
                if (recordsByIndex.get(i) != null) {
                    Message message = new Message();
                    message.what = 3;
                    // A record Message carries what = 3 and the list of all records grouped under
                    // this sample.
                    message.obj = recordsByIndex.get(i);

                    if (j + 1 < 480) {
                        // A record dot sits at the sample value, or at 0.5 when the sample is zero
                        // or below, so the dot is not placed on an empty value.
                        recordEntries.get(k).add(
                                new Entry(j + 1, config_values[i] <= 0.0f?
                                        0.5f : config_values[i], message));
                    } else {
                        recordEntries.get(k).add(
                                new Entry(j, config_values[i] <= 0.0f?
                                        0.5f : config_values[i], message));
                    }
                }
                i ++;
            }
            k ++;
        }


        final List<String> labels = new ArrayList<String>();
        for (int i = 0; i < 481; i ++) {
            long time = curDate.getTime() + i * 3 * 60 * 1000;
            Date date2 = new Date(time);
            labels.add(DateFormats.timeFormat.format(date2));
        }
        System.out.println("datas.size() = " + datas.size());

        // New data objects are made on each call; because the toggle listeners read the fields,
        // they switch to these objects too.
        lineData = new LineData();

        scatterData = new ScatterData();

        // At most eight days are drawn, one per legend colour; any day after the eighth is left
        // out.
        for (int i = 0; i < datas.size() && i < 8; i ++) {
            ArrayList<Entry> linedateset = new ArrayList<Entry>();
            ArrayList<Integer> colorList = new ArrayList<Integer>();

            for (int j = 0; j < datas.get(i).size(); j ++) {
                if (i == 0) {
                    // The first day's entries are shifted by startIndex so that each sample lands
                    // on its own slot; later days start at slot 0, which matches j in the
                    // splitting loop.
                    linedateset.add(new Entry(j + startIndex, datas.get(i).get(j)));
                } else {
                    linedateset.add(new Entry(j, datas.get(i).get(j)));
                }

                // As in the history chart, colour j paints the segment from entry j to entry j +
                // 1, so a segment shows only when both of its ends are above zero; for [5, 0, 6]
                // both segments next to the 0 stay transparent.
                if (!(datas.get(i).get(j) <= 0)) {
                    if (datas.get(i).size() == j + 1 || datas.get(i).get(j + 1) == null ||
                            !(datas.get(i).get(j + 1) <= 0)) {
                        colorList.add(legendColors[i]);
                    }
                    else {
                        colorList.add(activity.getResources().getColor(R.color.transparent));
                    }
                }
                else {
                    colorList.add(activity.getResources().getColor(R.color.transparent));
                }
            }

            LineDataSet lineDataSet = new LineDataSet(linedateset, "DataSet " + i);
            lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            lineDataSet.setColors(colorList);
            lineDataSet.setCircleColor(legendColors[i]);
            lineDataSet.setFillColor(ColorTemplate.getHoloBlue());
            lineDataSet.setDrawCircles(false);
            lineDataSet.setLineWidth(2f);
            lineDataSet.setCircleSize(3f);
            lineDataSet.setFillAlpha(65);
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawCircleHole(false);
            lineDataSet.setHighlightEnabled(false);	//不单独显示每个点

            lineData.addDataSet(lineDataSet);

            // Scatter sets are made only for days that have dots. Their map key is i, the same
            // index as the line set added just above, because a line set is added for every day.
            if (!entries.get(i).isEmpty()) {

                ScatterDataSet scatterDataSet = new ScatterDataSet(entries.get(i),
                        "DataSet " + i);
                scatterDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                scatterDataSet.setColor(Color.RED);
                scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
                scatterDataSet.setScatterShapeSize(scatterSizePx);
                scatterDataSet.setHighlightEnabled(true);
                scatterDataSet.setDrawValues(false);
                scatterDataSet.setDrawHighlightIndicators(false);
                scatterDataSet.setDrawVerticalHighlightIndicator(false);

                referenceScatterSets.put(i, scatterDataSet);
                scatterData.addDataSet(scatterDataSet);
            }
            // Record dots are yellow, with highlighting on, so tapping one can bring up the marker
            // for that entry.
            if (!recordEntries.get(i).isEmpty()) {
                ScatterDataSet secondaryScatterDataSet = new ScatterDataSet(
                        recordEntries.get(i), "DataSet " + i);
                secondaryScatterDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                secondaryScatterDataSet.setColor(Color.rgb(255, 204, 0));
                secondaryScatterDataSet.setScatterShapeSize(scatterSizePx);
                secondaryScatterDataSet.setDrawValues(false);
                secondaryScatterDataSet.setHighlightEnabled(true);
                secondaryScatterDataSet.setDrawHighlightIndicators(false);
                secondaryScatterDataSet.setDrawVerticalHighlightIndicator(false);

                recordScatterSets.put(i, secondaryScatterDataSet);
                scatterData.addDataSet(secondaryScatterDataSet);
            }
        }

        // Lines and scatter dots go into one CombinedData so that both are drawn over the same
        // axes.
        CombinedData combineChartData = new CombinedData();
        combineChartData.setData(lineData);
        combineChartData.setData(scatterData);
        chart.setData(combineChartData);

        // The redraw and the toggle binding run on the UI thread, because bindDayToggles changes
        // the CheckBox views; date is final so that this runnable can use it.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chart.invalidate();

                bindDayToggles(new Date(date));
            }
        });
    }
}
