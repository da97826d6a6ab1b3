/*
 * Builds a combined chart through BloodGlucoseChart with five glucose records and one reference
 * value. It then checks where the single scatter marker lands and how many limit lines the left
 * axis holds.
 */
package com.zendaza.utang.chart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.vellanor.ble.sdk.core.entity.BgRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BloodGlucoseChartTest {

    /**
     * Slips: the reference markers were built with x and y swapped and never added to the chart,
     * and were looked up by the reading's place in today's list, not by its number (the slot the
     * details key them by): a sensor started days ago showed none.
     */
    @Test
    public void drawsReferenceMarkersAtTheirRecord() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CombinedChart chart = new CombinedChart(activity);
        BloodGlucoseChart helper = new BloodGlucoseChart(activity, chart);
        // setupChart runs before updateData, so the chart is prepared when the data arrives.
        helper.setupChart();
        List<BgRecord> records = new ArrayList<>();
        // Serial numbers 960 to 964 with glucose 6 to 10, so the record numbered 963 is the fourth
        // one, at index 3.
        for (int i = 0; i < 5; i++) {
            BgRecord record = new BgRecord();
            record.setSerialNum(960 + i);
            record.setGlucose(6f + i);
            records.add(record);
        }
        HashMap<Integer, Integer> references = new HashMap<>();
        // The reference is keyed by serial number 963 and holds 85; the marker is expected at x 3
        // and y 8.5, a tenth of the stored value.
        references.put(963, 85);

        helper.updateData(records, references);

        List<Entry> markers = chart.getData().getScatterData().getDataSets().get(0).getValues();
        assertEquals(1, markers.size());
        assertEquals(3f, markers.get(0).getX(), 0f);
        assertEquals(8.5f, markers.get(0).getY(), 0.001f);
        assertEquals(4, chart.getAxisLeft().getLimitLines().size());
    }
}
