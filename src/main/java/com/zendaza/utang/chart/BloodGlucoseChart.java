/*
 * Draws a day of glucose readings in a CombinedChart: a filled line of readings plus red dots for
 * marked readings, over four colored threshold lines. setupChart must run first; it fixes the axes
 * and the x label formatter anchored at today's midnight, and through loadTimeThresholds it adds
 * the threshold lines. updateData then converts readings and marker values into the display unit
 * through UnitConverter, builds one line entry per record at x equal to its list index, and swaps
 * in new chart data. Every glucose value on screen passes through the unit setting held by
 * AppContext.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;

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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.BgRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodGlucoseChart {
    private CombinedChart mChart;
    /**
     * Diameter of the scatter dots: 6dp converted to pixels for the screen density in the
     * constructor.
     */
    private float scatterSize;
    /**
     * Threshold values in the stored unit, set by loadTimeThresholds and converted only when the
     * lines are added.
     */
    private float timeType1;
    private float timeType2;
    private float timeType3;
    private float timeType4;

    private Activity activity;
    private AppContext appContext;

    public BloodGlucoseChart(Activity activity, CombinedChart chart) {
        this.activity = activity;
        this.mChart = chart;
        this.appContext = (AppContext) this.activity.getApplication();
        this.scatterSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, this.activity.getResources().getDisplayMetrics());
    }


    /**
     * Adds one horizontal line per value on the left axis, colored by its position in the colors
     * array, so values may hold at most four entries. Lines already on the axis are kept, so each
     * call adds to them.
     */
    private void addLimitLines(float[] values) {

        YAxis leftAxis = mChart.getAxisLeft();
        int[] colors = new int[]{Color.rgb(255, 153, 51), Color.rgb(153, 204, 51), Color.rgb(51, 204, 255), Color.rgb(63, 51, 255)};
        for (int i = 0; i < values.length; i++) {
            LimitLine limitLine = new LimitLine(values[i]);
            limitLine.setLineColor(colors[i]);
            leftAxis.addLimitLine(limitLine);
        }
        mChart.invalidate();

    }

    /**
     * Dragging and highlighting stay on while every zoom gesture is off, so the user can only pan
     * within the fixed ranges set below.
     */
    public void setupChart() {
        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDragEnabled(true);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setExtraOffsets(0f, 0f, 0f, 10f);
        Legend l = mChart.getLegend();
        l.setEnabled(false);

        // Anchor for the x labels: today's date at 00:00 when setupChart runs, with milliseconds
        // left as they are. The formatter keeps reading this same object, so labels stay tied to
        // that day.
        final Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        // At three minutes per step, 481 steps span 1443 minutes, a full day plus one step; x =
        // 480 is labelled as midnight of the next day.
        xAxis.setAxisMaximum(481.0f);
        xAxis.setAxisMinimum(0.0f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Forces exactly five labels spread evenly over 0 to 481.
        xAxis.setLabelCount(5, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // each x step is three minutes after midnight
                return DateFormats.timeFormat.format(
                        new Date(
                                calendar.getTimeInMillis() + (long) (value * 1000 * 3 * 60)
                        )
                );
            }
        });

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // The range is 0 to 25 in the stored unit, converted so the axis matches the readings
        // converted in updateData.
        leftAxis.setAxisMinValue((float) UnitConverter.toUnitDouble(appContext, 0));
        leftAxis.setAxisMaxValue((float) UnitConverter.toUnitDouble(appContext, 25));
        leftAxis.setDrawTopYLabelEntry(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Two decimals on every label, using the default locale's decimal separator.
                return String.format("%1.2f", value);
            }
        });

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        // Adds the four threshold lines once the axis is configured.
        loadTimeThresholds();
    }

    /**
     * Converts the caller's records and marker values in place, so the same objects must not be
     * passed twice or they are converted again. markers maps a record serial number to a value in
     * the stored unit.
     */
    public void updateData(List<BgRecord> bgRecords, HashMap<Integer, Integer> markers) {
        for (int i = 0; i < bgRecords.size(); i++) {
            bgRecords.get(i).setGlucose(UnitConverter.toUnitFloat(appContext, bgRecords.get(i).getGlucose()));
        }

        // Each value is converted, multiplied by ten and cut by the int cast; plotting divides by
        // 10f, so one decimal survives: a converted 5.67 is stored as 56 and drawn at 5.6.
        // Replacing the values of existing keys during iteration adds or removes no keys.
        for (Map.Entry<Integer, Integer> entry : markers.entrySet()) {
            Integer value = markers.get(entry.getKey());
            markers.put(entry.getKey(), (int) (UnitConverter.toUnitInt(appContext, value) * 10.0));
        }

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();
        final ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<BgRecord> mRecords = new ArrayList<>(bgRecords);
        for (int i = 0; i < mRecords.size(); i++) {
            // The x value is the index, not the timestamp, so the axis labels read true only when
            // entry i is the i-th three-minute slot after midnight.
            float val = i;
            yVals1.add(
                    new Entry(
                            val,
                            mRecords.get(i).getGlucose()
                    )
            );
            // Each entry's color paints the segment from it to the next one. Example: glucose 5,
            // 6, 0, 7 gives blue, transparent (the next value is zero), transparent, blue, which
            // leaves a gap around the zero.
            int color;
            if (mRecords.get(i).getGlucose() <= 0) {
                color = this.activity.getResources().getColor(R.color.transparent);
            } else {
                // the segment leading into a zero reading is hidden
                if (mRecords.size() != (i + 1) && mRecords.get(i + 1) != null && mRecords.get(i + 1).getGlucose() == 0) {
                    color = this.activity.getResources().getColor(R.color.transparent);
                } else {
                    color = ColorTemplate.getHoloBlue();
                }
            }
            colors.add(color);

            // A record whose serial number is a key in markers also gets a red dot at the same x
            // as its line entry.
            if (markers.get(mRecords.get(i).getSerialNum()) != null) {
                float valScatter = markers.get(mRecords.get(i).getSerialNum()) / 10f;
                yVals2.add(
                        new Entry(
                                val,
                                valScatter
                        )
                );
            }
        }

        LineDataSet set1 = new LineDataSet(yVals1, "bloodGlucose");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        // One color per entry, in the same order as yVals1.
        set1.setColors(colors);
        set1.setCircleColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(2f);
        set1.setCircleSize(3f);
        set1.setFillAlpha(65);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setDrawFilled(true);
        // Only the marker dots can be highlighted; the line ignores touches.
        set1.setHighlightEnabled(false);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setDrawCircleHole(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1);

        ScatterDataSet scatterDataSet = new ScatterDataSet(yVals2, "DataSet 2");
        scatterDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        scatterDataSet.setColor(Color.RED);
        scatterDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        scatterDataSet.setScatterShapeSize(scatterSize);
        scatterDataSet.setHighlightEnabled(true);
        scatterDataSet.setDrawValues(false);
        scatterDataSet.setDrawHighlightIndicators(false);
        scatterDataSet.setDrawVerticalHighlightIndicator(false);

        LineData d = new LineData(dataSets);
        CombinedData data = new CombinedData();
        data.setData(d);
        data.setData(new ScatterData(scatterDataSet));

        // Any exception from setData is printed and swallowed; the invalidate below still runs and
        // redraws whatever data the chart then holds.
        try {
            mChart.setData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The redraw is posted to the UI thread, so it happens there whichever thread called
        // updateData.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mChart.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the profile's normal-bg text as JSON with keys timetype1 to timetype4. A key missing
     * from the object falls back to its own default, while no profile, empty text or unparsable
     * JSON gives all four defaults 11.1, 7.8, 4.0 and 2.5.
     */
    public void loadTimeThresholds() {
        UserProfile profile = this.appContext.getUserStore();
        JSONObject json = null;
        if (profile != null) {
            try {
                String normalBgText = profile.getNormalBg();
                if (normalBgText != null && normalBgText.length() > 0)
                    json = new JSONObject(normalBgText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json != null) {
            timeType1 = (float) json.optDouble("timetype1", 11.1f);
            timeType2 = (float) json.optDouble("timetype2", 7.8f);
            timeType3 = (float) json.optDouble("timetype3", 4.0);
            timeType4 = (float) json.optDouble("timetype4", 2.5);
        } else {
            timeType1 = 11.1f;
            timeType2 = 7.8f;
            timeType3 = 4.0f;
            timeType4 = 2.5f;
        }
        // The order timetype1 to timetype4 picks the four line colors in addLimitLines.
        float[] values = new float[]{
                UnitConverter.toUnitFloat(appContext, timeType1)
                , UnitConverter.toUnitFloat(appContext, timeType2)
                , UnitConverter.toUnitFloat(appContext, timeType3)
                , UnitConverter.toUnitFloat(appContext, timeType4),
        };

        addLimitLines(values);
    }
}
