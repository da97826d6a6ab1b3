/*
 * Covers the cloud screen's two tabs against data posted straight to the in-process server. start
 * posts the same form the app sends for seven sensors of user u1, one per day, and one of user u2,
 * then builds CloudActivity. The data tab is checked for its newest-first listing, its paging on
 * scroll and the chart each row opens. The care tab is checked for adding a wearer by typed code
 * and by scan, opening a chart and deleting by long press. Lists are reached through the fragment
 * manager's fragments, and the history chart is opened from the Intent the screen started and
 * counted by chartReadings.
 */
package com.zendaza.utang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.CloudCareFragment;
import com.zendaza.utang.fragment.CloudDataFragment;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import algorithm.Algorithm;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class CloudTest {
    /**
     * Seconds since the epoch. Each further sensor starts 86400 s, one day, later.
     */
    private static final long START = 1_780_000_000L;
    private AppProcess process;
    private CloudActivity activity;

    @Before
    public void start() throws Exception {
        // Built with one hour, 3,600,000 ms.
        process = new AppProcess(60 * 60 * 1000L);
        UserProfile user = new UserProfile();
        user.setUid("u1");
        process.app.setUserStore(user);
        // this user's seven sensors (the latest started first: 106 ... 100), and one of another wearer
        for (int i = 0; i < 7; i++) {
            // Gives XT100 to XT106 three readings each, with start times rising, so XT106 is the
            // newest.
            upload("u1", "XT10" + i, START + i * 86400L, 3);
        }
        // Another wearer's sensor with four readings. It appears only once the care tab binds it,
        // and its chart then counts 4.
        upload("u2", "XT200", START, 4);
        // Built after the uploads, so the screen's first requests already find all eight sensors.
        activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
    }

    @After
    public void end() throws Exception {
        process.end();
    }

    /** Readings uploaded for a sensor as the app sends them (SetXTSensorDataTwo). */
    private void upload(String userid, String sensorId, long startTime, int readings) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < readings; i++) {
            // Reading i has record_num i, eletricity 1000 + i and bloodglucose 5.0 + i. Three
            // readings give 5.0, 6.0 and 7.0.
            data.put(new JSONObject().put("record_num", i).put("eletricity", 1000 + i)
                    .put("bloodglucose", 5.0 + i).put("bg_original", 5.0 + i).put("update", true));
        }
        // execute() is synchronous, so the data is on the server before this returns. close()
        // releases the response.
        new OkHttpClient().newCall(new Request.Builder()
                .url(process.server.getBaseUrl() + "/action/json/bloodglucose.jsp")
                .post(new FormBody.Builder().add("action", "SetXTSensorDataTwo").add("userid", userid)
                        .add("sensor_id", sensorId).add("launcher_id", "L1").add("devid", "0")
                        .add("start_time", String.valueOf(startTime)).add("sensordata", data.toString()).build())
                .build()).execute().close();
    }

    private <T extends Fragment> ListView list(Class<T> type) {
        // getView() is non-null only once the fragment's view has been created, which setup() in
        // start brings about.
        return fragment(type).getView().findViewById(R.id.lv_cloud_data);
    }

    private <T extends Fragment> Fragment fragment(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        // Fails with the class name when no fragment of that type is attached.
        throw new AssertionError(type.getName());
    }

    private static JSONObject row(ListView list, int position) {
        return (JSONObject) list.getItemAtPosition(position);
    }

    /** Opens the history chart the screen started, and the number of readings it shows. */
    private int chartReadings(String sensorId) {
        // Must follow a start of the chart. The screen's next started Intent is consumed here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryLineChartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sensorId, intent.getStringExtra("sensorID"));
        HistoryLineChartActivity chart = Robolectric.buildActivity(HistoryLineChartActivity.class, intent).setup().get();
        // Idling lets chart data that is posted to the main looper reach the chart before the data
        // sets are read.
        shadowOf(Looper.getMainLooper()).idle();
        int readings = 0;
        // The readings are counted across every line data set. For XT100 the total is the 3
        // uploaded in start.
        for (ILineDataSet day : ((CombinedChart) chart.findViewById(R.id.lineChartView1)).getData().getLineData().getDataSets()) {
            readings += ((LineDataSet) day).getValues().size();
        }
        return readings;
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The data tab lists this user's sensors page by page; a row opens that sensor's chart. */
    @Test
    public void dataTabListsUploadedSensorsAndOpensChart() throws Exception {
        ViewPager pager = activity.findViewById(R.id.vp_cloud);
        // The pager opens on item 1. Clicking the first tab view switches it to item 0, the data
        // tab.
        assertEquals(1, pager.getCurrentItem());
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tablayout)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        final ListView list = list(CloudDataFragment.class);
        // At least the first page's five rows, out of u1's seven sensors.
        AppProcess.await(() -> list.getCount() >= 5);
        // the screen asks for the first page twice (its start and its refresh): both have answered
        OkHttpClient client = (OkHttpClient) AppProcess.field(HttpRequest.class, "client").get(null);
        AppProcess.await(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first: XT106 started last.
        assertEquals("XT106", row(list, 0).optString("sensor_id"));
        // scrolled to its end, the list asks for the next page, once while it scrolls on
        list.setSelection(4);
        ((AbsListView.OnScrollListener) fragment(CloudDataFragment.class)).onScroll(list, 0, 5, 5);
        ((AbsListView.OnScrollListener) fragment(CloudDataFragment.class)).onScroll(list, 0, 5, 5);
        AppProcess.await(() -> list.getCount() == 7);
        // A further second of main-looper time would let a duplicate page arrive, and the count
        // must still be 7.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(7, list.getCount());
        assertEquals("XT100", row(list, 6).optString("sensor_id"));

        // Position 6 is the oldest sensor, XT100, whose chart must show its 3 readings.
        list.performItemClick(null, 6, 6);
        AppProcess.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(3, chartReadings("XT100"));
    }

    /** The care tab adds one by a typed id and one by a scanned code, opens one's chart, deletes one. */
    @Test
    public void careTabAddsOpensAndDeletes() {
        final ListView list = list(CloudCareFragment.class);
        // The empty view shows because nobody is cared for yet.
        AppProcess.await(() -> activity.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);

        // typed: the code under the wearer's QR code
        list.findViewById(R.id.ll_bind_user).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        // The dialog takes Algorithm.encryption of a sensor id, not the plain id.
        find(typed.getWindow().getDecorView(), EditText.class).setText(Algorithm.encryption("XT200"));
        ((android.support.v7.app.AlertDialog) typed).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two rows: the header at position 0 and XT200 at position 1.
        AppProcess.await(() -> list.getCount() == 2);
        assertEquals("XT200", row(list, 1).optString("sensor_id"));

        // scanned: the scanner opens in care mode and adds on confirming
        list.findViewById(R.id.ll_qr_code).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertTrue(scan.getBooleanExtra("extra_is_care", false));
        // The camera permission is granted before the scanner is set up.
        shadowOf(process.app).grantPermissions(android.Manifest.permission.CAMERA);
        MipcaCaptureActivity scanner = Robolectric.buildActivity(MipcaCaptureActivity.class, scan).setup().get();
        // handleDecode is called directly with a decoded result carrying the encrypted XT103. This
        // scanner's confirm dialog is an android.app.AlertDialog.
        scanner.handleDecode(new Result(Algorithm.encryption("XT103"), null, null, BarcodeFormat.QR_CODE), null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.await(() -> list.getCount() == 3);
        assertTrue(scanner.isFinishing());
        assertEquals("XT103", row(list, 2).optString("sensor_id"));

        // Position 1 is XT200, uploaded with four readings.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppProcess.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(4, chartReadings("XT200"));

        // a long press on a row deletes it after confirming
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's first item leads to a confirm dialog. Confirming removes XT200, so XT103
        // moves up to position 1.
        menu.getListView().performItemClick(null, 0, 0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppProcess.await(() -> list.getCount() == 2);
        assertEquals("XT103", row(list, 1).optString("sensor_id"));
    }

    /** A long press on the header row (add by scan / by id) offers no delete. */
    @Test
    public void longPressOnHeaderDeletesNothing() {
        final ListView list = list(CloudCareFragment.class);
        Dialog before = ShadowDialog.getLatestDialog();
        // The header row has id -1. The listener returns false and opens no dialog, so the latest
        // dialog stays the same instance.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, -1));
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
