/*
 * Draws the history chart from Bundle arguments, with reference values keyed by record number,
 * using HistoryChartHelper. onCreateView inflates the history layout and runs parseArguments and
 * then initChart. parseArguments fills the float values from "JsonArray" and a map of
 * bg_record_num to bg_reference from "referencearray". It also reads the appropriate limits.
 * initChart configures the chart and passes all of these to showHistory.
 */
package com.zendaza.utang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.CombinedChart;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.zendaza.utang.chart.HistoryChartHelper;
import com.zendaza.xuetang.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReferenceChartFragment extends BaseFragment {
    private CombinedChart chart;
    private HistoryChartHelper chartRenderer;
    private float[] values;
    private long initTime;
    private AppropriateLimits appropriateLimits;
    private HashMap<Integer, Float> referenceValues = new HashMap<Integer, Float>();

    private void parseArguments() {
        String json = getArguments().getString("JsonArray");
        // A missing initTime gives 0.
        initTime = getArguments().getLong("initTime", 0l);
        String referenceJson = getArguments().getString("referencearray");
        if (json != null && !json.isEmpty()) {
            try {
                JSONArray jsonarray = new JSONArray(json);
                values = new float[jsonarray.length()];
                for (int i = 0; i < jsonarray.length(); i++) {
                    // optDouble gives NaN for entries that are not numbers.
                    values[i] = (float) jsonarray.optDouble(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (referenceJson != null && !referenceJson.isEmpty()) {
            try {
                JSONArray jsonarray = new JSONArray(referenceJson);
                for (int i = 0; i < jsonarray.length(); i++) {
                    // Reference values are stored as given, without the tenths scaling used in
                    // RecordChartFragment. A repeated bg_record_num keeps only its last value.
                    referenceValues.put(jsonarray.optJSONObject(i).optInt("bg_record_num"), (float) jsonarray.optJSONObject(i).optDouble("bg_reference"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // getSerializable gives null when the key is absent.
        appropriateLimits = (AppropriateLimits) getArguments().getSerializable("ARG_BG_APPROPRIATE_LIMITS");
    }

    private void initChart() {
        // With no values, it returns before the chart is found or configured.
        if (values == null || values.length == 0) {
            return;
        }
        // 初始化图表
        chart = (CombinedChart) getRootView().findViewById(R.id.lineChartView1);
        CheckBox[] boxs = new CheckBox[8];
        int[] checkboxids = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8};
        for (int i = 0; i < boxs.length; i++) {
            boxs[i] = (CheckBox) getRootView().findViewById(checkboxids[i]);
        }
        // Only the activity and the chart are passed to this helper.
        chartRenderer = new HistoryChartHelper(getHostActivity(), chart);
        chartRenderer.configureChart();

        // 显示结果
        chartRenderer.showHistory(initTime, values, referenceValues, appropriateLimits);
    }

    /**
     * The Bundle must carry "JsonArray", "initTime", "referencearray" and
     * "ARG_BG_APPROPRIATE_LIMITS".
     */
    public static ReferenceChartFragment newInstance(Bundle args) {
        ReferenceChartFragment fragment = new ReferenceChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRootView(inflater.inflate(R.layout.fragment_history_chart, container, false));
        parseArguments();
        initChart();

        return getRootView();
    }
}
