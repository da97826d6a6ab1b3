/*
 * Draws the history trend chart from Bundle arguments. It shows glucose values, reference readings
 * and user event records. parseArguments turns "JsonArray" into float values. It splits
 * "recordArray" into reference readings, keyed by their 3-minute slot after initTime, and other
 * user records. It also reads the appropriate limits. initChart then builds a TrendChartHelper
 * with the chart and eight checkboxes and passes it all to showHistory. Afterwards groupByDay
 * splits the values into per-day lists in dayGroups. parseArguments must run first, because both
 * later steps read the fields it sets.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.CombinedChart;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.chart.TrendChartHelper;
import com.zendaza.xuetang.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordChartFragment extends BaseFragment {
    private CombinedChart chart;
    private TrendChartHelper chartRenderer;
    private float[] values;
    private long initTime;
    private List<UserRecord> listItems;
    private AppropriateLimits appropriateLimits;

    private HashMap<Integer, BgReference> dataPoints = new HashMap<Integer, BgReference>();
    private JSONArray recordArray;
    private JSONArray recordsJson;
    private ArrayList<ArrayList<Float>> dayGroups;
    private Date startDate;
    private int slotOffset;

    /**
     * With no values, it returns before the chart is found or configured.
     */
    private void initChart() {
        if (values == null || values.length == 0) {
            return;
        }
        // 初始化图表
        chart = (CombinedChart) getRootView().findViewById(R.id.lineChartView1);
        CheckBox[] boxs = new CheckBox[8];
        // Checkbox i is matched to checkboxids[i]; both arrays hold eight entries.
        int[] checkboxids = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8};
        for (int i = 0; i < boxs.length; i++) {
            boxs[i] = (CheckBox) getRootView().findViewById(checkboxids[i]);
        }
        chartRenderer = new TrendChartHelper(getHostActivity(), chart, boxs);
        chartRenderer.configureChart();

        // 显示结果
        chartRenderer.showHistory(initTime, values, dataPoints, listItems, appropriateLimits);

    }

    private void parseArguments() {
        String json = getArguments().getString("JsonArray");
        // A missing initTime gives 0; it is in epoch milliseconds, like the record times below.
        initTime = getArguments().getLong("initTime", 0l);
        String jsonrecord = getArguments().getString("recordArray");
        LogHelper.debug(getClassName(), jsonrecord);
        getArguments().getString("referencearray");
        listItems = new ArrayList<UserRecord>();
        if (json != null && !json.isEmpty()) {
            try {
                recordsJson = new JSONArray(json);

                values = new float[recordsJson.length()];

                for (int i = 0; i < recordsJson.length(); i++) {
                    // optDouble gives NaN for entries that are not numbers, so those become NaN
                    // values.
                    values[i] = (float) recordsJson.optDouble(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (jsonrecord != null && !jsonrecord.isEmpty()) {
            try {
                recordArray = new JSONArray(jsonrecord);
                for (int i = 0; i < recordArray.length(); i++) {
                    JSONObject jsonObject = recordArray.optJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }
                    // record type 11 carries a reference reading
                    if (jsonObject.optInt("record_type") == 11) {
                        // record_time is in seconds; multiplying by 1000 gives milliseconds, to
                        // match initTime.
                        long refTime = jsonObject.optLong("record_time") * 1000;
                        double refValue = jsonObject.optJSONObject("recorddata").optDouble("value");
                        BgReference reference = new BgReference();
                        reference.setTimestamp(refTime);
                        // Stored as truncated tenths. Example: 6.35 gives (int) 63.5, which is 63.
                        reference.setReference((int) (refValue * 10));
                        // one reading slot every 3 minutes
                        reference.setSerialNum((int) ((refTime - initTime) / 3 / 60 / 1000));
                        dataPoints.put(reference.getSerialNum(), reference);
                    } else {
                        UserRecord userRecord = new UserRecord();
                        // The whole recorddata object is kept as its JSON text in the behaviour
                        // field.
                        String remark = jsonObject.optJSONObject("recorddata").toString();
                        userRecord.setBehavior(remark);
                        long userTime = jsonObject.optLong("record_time") * 1000;
                        userRecord.setTimestamp(userTime);
                        userRecord.setType(jsonObject.optInt("record_type"));
                        listItems.add(userRecord);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // getSerializable gives null when the key is absent, and that null is passed to
        // showHistory.
        appropriateLimits = (AppropriateLimits) getArguments().getSerializable("ARG_BG_APPROPRIATE_LIMITS");
    }

    /**
     * Splits values into per-day lists of 3-minute slots: 24 × 60 / 3 = 480 per day. With no
     * values it returns, as initChart does.
     */
    private void groupByDay() {
        if (values == null) {
            return;
        }
        // Formatting startDate with dayFormat and parsing it back gives dayStart. slotOffset
        // counts the whole 3-minute slots from dayStart to initTime.
        slotOffset = 0;
        startDate = new Date(initTime);
        String normalizedTime = DateFormats.dayFormat.format(startDate);
        Date dayStart = null;
        try {
            dayStart = DateFormats.dayFormat.parse(normalizedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Example: for an initTime at 06:30, 390 minutes / 3 gives an offset of 130 slots.
        slotOffset = (int) ((startDate.getTime() - dayStart.getTime()) / 1000 / 60 / 3);
        dayGroups = new ArrayList<ArrayList<Float>>();
        int j = 0;
        int slotsPerDay = 480;
        for (int i = 0; i < values.length; ) {

            dayGroups.add(new ArrayList<Float>());
            // Only the first day starts at slotOffset, so later days begin on a day boundary.
            // Example: 400 values with an offset of 130 give 350 values on day 0 and 50 on day 1.
            // The method returns once the values run out, leaving the last day partly filled.
            for (int m = (i == 0 ? slotOffset : 0); m < slotsPerDay; m++) {
                if (i != values.length) {
                    dayGroups.get(j).add(values[i++]);

                }
                else {
                    return;
                }
            }
            j++;
        }

    }

    /**
     * The Bundle must carry the keys parseArguments reads: "JsonArray", "initTime", "recordArray"
     * and "ARG_BG_APPROPRIATE_LIMITS".
     */
    public static RecordChartFragment newInstance(Bundle args) {
        RecordChartFragment fragment = new RecordChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view from super is discarded; the inflated history layout becomes the root.
        super.onCreateView(inflater, container, savedInstanceState);
        setRootView(inflater.inflate(R.layout.fragment_history_chart, container, false));

        parseArguments();
        initChart();
        groupByDay();
        return getRootView();
    }
}
