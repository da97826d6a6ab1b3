/*
 * Runs a repeated Bluetooth test of up to ten rounds, each shown as a row of seven steps, and
 * uploads each round's outcome and duration when round ten ends. Starting a run resets the screen,
 * opens a device picker and begins round one, and each later round gets a fresh timer and
 * connection-state listener. handleStateCode maps state codes from the device manager to step
 * successes and failures. Finishing step 6 or failing a round moves on to the next round, while
 * round ten disconnects and posts the results. All per-round views and results live in arrays
 * indexed by currentItem minus one, and the start/stop label's text serves as the running flag.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.lorrorix.framework.core.HttpHelper;
import com.telvitia.state.BleStateMessages;
import com.telvitia.state.LogHelper;
import com.loopj.android.http.RequestParams;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测试(蓝牙连接，数据上传)
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to startScanWithTimeout at the start of every round.
     */
    private final static int SCAN_TIME = 10000;
    private final static String TAG = "TestActivity";
    /**
     * Number of rounds in a run. It sizes every per-round array and is the round after which
     * results are uploaded.
     */
    private final static int ITEM_MAX = 10;

    private TextView itemTimesText;
    /**
     * Time label of the most recently added round, so markStepFailure's failure text always lands
     * on the current round.
     */
    TextView timeText;
    /**
     * Replaced by a new Timer for each round, because a cancelled java.util.Timer cannot schedule
     * tasks again.
     */
    Timer timer;
    Handler handler;
    BloodGlucoseManager device;
    private HttpHelper httpClient;
    ArrayList scanResults;
    /**
     * Backing list for deviceAdapter. Entries must be maps holding "key_name" and "key_mac" for
     * the picker to show them.
     */
    ArrayList deviceItems;
    SimpleAdapter deviceAdapter;
    private AlertDialog hintDialog;
    ProgressDialog progressDialog;
    private ProgressBar scanProgressBar;
    /**
     * Duration of the current round. It is reset to 0 in addItemView and copied into itemTimes
     * when the round ends.
     */
    int itemTime;
    int elapsedSeconds;
    /**
     * 1-based number of the round on screen. It is 0 after resetState, until the first
     * addItemView.
     */
    private int currentItem;
    AlertDialog scanDialog;
    ScrollView scrollView;
    TextView startStopText;
    TextView totalTimeText;
    TextView linkedStatusText;
    TextView macNameText;
    View macNameLayout;
    LinearLayout testContentLayout;
    LinearLayout processLayout;
    LinearLayout[] itemTitleLayouts = new LinearLayout[ITEM_MAX];
    LinearLayout[] itemLogLayouts = new LinearLayout[ITEM_MAX];
    /**
     * Indexed [round - 1][step], with seven steps per round. The image shows a step's result, and
     * a visible progress bar marks the step being waited for.
     */
    private ImageView[][] statusImages = new ImageView[ITEM_MAX][7];
    private TextView[][] statusTexts = new TextView[ITEM_MAX][7];
    private ProgressBar[][] statusProgressBars = new ProgressBar[ITEM_MAX][7];
    /**
     * Empty until a device is picked. onScanStateChanged treats an empty value as no selection.
     */
    String macAddress = "";
    String deviceName = "";
    private int[] itemTimes = new int[ITEM_MAX];
    /**
     * 0 for a round that passed all seven steps and 1 for one that failed. Sent as "type" in the
     * upload.
     */
    private byte[] itemResults = new byte[ITEM_MAX];
    /**
     * The current round's connection-state listener; a new round or run replaces it, and leaving
     * the screen removes it, so no earlier listener takes the codes of the rounds that follow.
     */
    RoundStateListener stateCallback;

    /**
     * Marks a step of the current round as passed and shows the next step's progress bar, so the
     * bar always sits on the pending step. Passing step 6 closes the round: round ten ends the run
     * and uploads, and an earlier round starts the next.
     */
    private void markStepSuccess(int step) {
        statusImages[currentItem - 1][step].setVisibility(View.VISIBLE);
        statusProgressBars[currentItem - 1][step].setVisibility(View.GONE);
        statusTexts[currentItem - 1][step].setEnabled(true);
        statusImages[currentItem - 1][step].setImageResource(R.mipmap.test_success);
        // Step 6 is the last of the seven, so only it has no following bar to show.
        if (step != 6) {
            statusProgressBars[currentItem - 1][step + 1].setVisibility(View.VISIBLE);
        } else {
            // last step done: the whole item succeeded
            itemResults[currentItem - 1] = 0;
            itemTimes[currentItem - 1] = itemTime;
            // After round ten the run is over, so the timer, every round's log, the connection and
            // reconnection are all stopped before uploading.
            if (currentItem == ITEM_MAX) {
                timer.cancel();
                for (int i = 0; i < ITEM_MAX; i++) {
                    itemLogLayouts[i].setVisibility(View.GONE);
                }
                device.disconnect();
                device.cancelReconnect();
                startStopText.setText(R.string.test_start);
                linkedStatusText.setText(R.string.test_linked_status6);
                scrollView.smoothScrollTo(0, 0);
                LogHelper.info(TAG, "成功 -- loadData" + currentItem);
                uploadTestData();
            } else {
                startNextItem();
            }
        }
    }

    /**
     * Records the current round as failed and marks steps from the failing one through step 6 with
     * failure icons. failedStep is either a step index from 0 to 6, or -1 or -2 to mean whichever
     * step's progress bar is visible. Before round ten, -1 or a step index starts the next round,
     * while -2 starts none. Round ten always disconnects and uploads.
     */
    private void markStepFailure(int failedStep, int stateCode) {
        itemResults[currentItem - 1] = 1;
        itemTimes[currentItem - 1] = itemTime;
        timer.cancel();
        timeText.setText("(" + getString(R.string.test_item_title_failure) + ")" + itemTime
                + getString(R.string.test_unit));
        itemLogLayouts[currentItem - 1].setVisibility(View.GONE);
        timeText.setTextColor(getResources().getColor(R.color.red_500));
        int step;
        if (failedStep == -1 || failedStep == -2) {
            // fail from the step that is still in progress
            step = 0;
            // Finds the first step with a visible bar. For example, if steps 0 and 1 passed,
            // markStepSuccess showed bar 2, so step becomes 2 and steps 2 to 6 are marked failed.
            while (true) {
                if (step < 7) {
                    if (statusProgressBars[currentItem - 1][step].getVisibility() != View.VISIBLE) {
                        step++;
                        continue;
                    }
                } else {
                    // no step is in progress: none is marked
                    step = 7;
                }
                linkedStatusText.setText(R.string.test_linked_status3);
                break;
            }
        } else {
            linkedStatusText.setText(R.string.test_linked_status4);
            step = -1;
        }
        // When a step number was given directly, start marking from failedStep.
        if (step < 0) {
            step = failedStep;
        }
        for (; step < 7; step++) {
            statusImages[currentItem - 1][step].setVisibility(View.VISIBLE);
            statusProgressBars[currentItem - 1][step].setVisibility(View.GONE);
            statusTexts[currentItem - 1][step].setEnabled(false);
            statusImages[currentItem - 1][step].setImageResource(R.mipmap.test_failure);
        }
        // Only -2 keeps an earlier round from continuing. A -2 on round ten still reaches the
        // upload branch below.
        if (currentItem < ITEM_MAX && failedStep != -2) {
            LogHelper.info(TAG, "stateCode：" + stateCode + "      错误：" + BleStateMessages.describeState(stateCode));
            startNextItem();
        } else if (currentItem == ITEM_MAX) {
            device.disconnect();
            device.cancelReconnect();
            startStopText.setText(getString(R.string.test_start));
            scrollView.smoothScrollTo(0, 0);
            LogHelper.info(TAG, "失败 -- loadData" + currentItem);
            uploadTestData();
        }
    }

    // Accessors for the listener and callback classes
    static void onStateCode(TestActivity activity, int stateCode) {
        activity.handleStateCode(stateCode);
    }

    static void onStepFailure(TestActivity activity, int failedStep, int stateCode) {
        activity.markStepFailure(failedStep, stateCode);
    }

    static void onShowRanking(TestActivity activity, JSONObject object) {
        activity.showRankingDialog(object);
    }

    /**
     * Shows the server's ranking reply. A missing "testRanking" or "counts" field is displayed as
     * "0".
     */
    private void showRankingDialog(JSONObject object) {
        View view = getLayoutInflater().inflate(R.layout.activity_test_dialog, null);
        TextView rankText = (TextView) view.findViewById(R.id.tv_num);
        TextView totalText = (TextView) view.findViewById(R.id.tv_total_num);
        rankText.setText(getString(R.string.test_ranking_num)
                + object.optString("testRanking", "0"));
        totalText.setText(getString(R.string.test_ranking_total_num)
                + object.optString("counts", "0"));
        new AlertDialog.Builder(this).setView(view).setNeutralButton(R.string.app_back, null).create().show();
    }

    /**
     * Maps device state codes to step results. For example, 10 passes step 3 and 13 fails it. Code
     * 23 passes steps 5 and 6 together, which completes the round. Code 9999 fails whichever step
     * is in progress, and codes not listed are ignored.
     */
    private void handleStateCode(int stateCode) {
        System.out.println("扫描后stateCode：" + stateCode);
        switch (stateCode) {
            case 2:
                markStepSuccess(1);
                break;
            case 3:
                markStepFailure(1, stateCode);
                break;
            case 6:
                markStepSuccess(2);
                break;
            case 8:
                markStepFailure(2, stateCode);
                break;
            case 10:
                markStepSuccess(3);
                break;
            case 13:
                markStepFailure(3, stateCode);
                break;
            case 22:
                markStepFailure(5, stateCode);
                break;
            case 23:
                // Step 5 must be marked first, since markStepSuccess(6) may already start the next
                // round and advance currentItem.
                markStepSuccess(5);
                markStepSuccess(6);
                break;
            case 27:
                markStepFailure(4, stateCode);
                break;
            case 28:
                markStepSuccess(4);
                break;
            case 9999:
                markStepFailure(-1, stateCode);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on state 2, in three cases. With no devices listed, it cancels the round and
     * returns the screen to the start state. With devices listed but none picked, it stops the
     * timer and asks for a choice. With a picked device, it fails the whole round.
     */
    final void onScanStateChanged(int state) {
        if (state == 2) {
            if (deviceItems.size() <= 0) {
                // no device found
                if (hintDialog != null) {
                    hintDialog.dismiss();
                }
                scanProgressBar.setVisibility(View.GONE);
                timer.cancel();
                device.cancelReconnect();
                startStopText.setText(getString(R.string.test_start));
                processLayout.removeAllViews();
                ToastUtil.showToast(this, R.string.test_state_hint1);
            } else if (macAddress.length() <= 0) {
                // devices found but none selected
                timer.cancel();
                ToastUtil.showToast(this, R.string.test_state_hint2);
                scanProgressBar.setVisibility(View.GONE);
            } else {
                // Failing from step 0 marks all seven steps failed. The state is scaled into the
                // logged code, so state 2 gives 20000.
                markStepFailure(0, state * 10000);
            }
        }
    }

    static void onStepSuccess(TestActivity activity, int step) {
        activity.markStepSuccess(step);
    }

    /**
     * Binds the layout views once. The progress dialog used during upload cannot be dismissed by
     * the back key or an outside tap.
     */
    private void initViews() {
        setupToolbar().setTitle(getString(R.string.test_title));
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        macNameText = (TextView) findViewById(R.id.tv_name_mac);
        startStopText = (TextView) findViewById(R.id.tv_start_stop);
        totalTimeText = (TextView) findViewById(R.id.tv_total_time);
        linkedStatusText = (TextView) findViewById(R.id.tv_linked_status);
        processLayout = (LinearLayout) findViewById(R.id.ll_process);
        testContentLayout = (LinearLayout) findViewById(R.id.ll_test_content);
        macNameLayout = findViewById(R.id.ll_name_mac);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.app_dialog_msg_upload));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Sets up the picker list and takes the shared BLE manager from the application, unpausing it
     * and routing scan results to ScanResultCallback.
     */
    private void initData() {
        handler = new Handler();
        httpClient = getAppContext().getHttpHelper();
        scanResults = new ArrayList<>();
        deviceItems = new ArrayList<>();
        String[] keys = {"key_name", "key_mac"};
        // simple_list_item_2 shows "key_name" on the first line and "key_mac" on the second.
        deviceAdapter = new SimpleAdapter(this, deviceItems, android.R.layout.simple_list_item_2, keys,
                new int[]{android.R.id.text1, android.R.id.text2});
        device = getAppContext().getBleManager();
        device.setDevicePaused(false);
        device.setScanListener(new ScanResultCallback(this));
    }

    private void showExplainDialog() {
        new AlertDialog.Builder(this).setTitle("说明").setMessage("说明信息")
                .setPositiveButton(R.string.app_ok, null).setCancelable(true).create().show();
    }

    private void showStopDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.test_hint_title1)
                .setMessage(R.string.test_stop_hint)
                .setPositiveButton(R.string.app_ok, new StopConfirmListener(this))
                .setNegativeButton(R.string.app_cancel, null).create().show();
    }

    /**
     * Clears the previous run so a new one starts at round 0, with no device, no rows on screen
     * and an empty picker. itemResults and itemTimes are not cleared here.
     */
    private void resetState() {
        macAddress = "";
        elapsedSeconds = 0;
        currentItem = 0;
        totalTimeText.setText(String.valueOf(elapsedSeconds));
        linkedStatusText.setText(R.string.test_linked_status1);
        macNameText.setText("");
        macNameLayout.setVisibility(View.INVISIBLE);
        processLayout.removeAllViews();
        deviceItems.clear();
        scanResults.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the device picker and starts round 1. This first round uses RoundStateListener and
     * RoundTimerTask, while later rounds use the NextRound variants set in startNextItem.
     */
    final void startScan() {
        // Reset must come first, because addItemView below counts up from currentItem 0 to make
        // this round one.
        resetState();
        View view = getLayoutInflater().inflate(R.layout.dlg_device, null);
        scanProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scanProgressBar.setIndeterminate(true);
        scanProgressBar.setFocusable(true);
        ListView deviceList = (ListView) view.findViewById(R.id.devicelistView);
        scanDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.review_scan_device)
                .setIcon(R.mipmap.bluetooth_blue).setView(view)
                .setPositiveButton(R.string.app_cancel, new CancelScanListener(this)).create();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new DeviceClickListener(this));
        scanDialog.show();
        addItemView();
        timer = new Timer();
        timer.scheduleAtFixedRate(new RoundTimerTask(this), 1000L, 1000L);
        // Swaps out the previous round's listener so only the current round receives state codes.
        device.removeConnectStateListener(stateCallback);
        device.addConnectStateListener(stateCallback = new RoundStateListener(this));
        device.startScanWithTimeout(SCAN_TIME);
    }

    /**
     * Begins another round without resetting the screen or the picked device. It stops the old
     * round's timer and reconnection, adds a row, then starts a fresh timer, listener and scan.
     * Callers reach it only while currentItem is below ITEM_MAX, since addItemView would otherwise
     * index past the arrays.
     */
    private void startNextItem() {
        timer.cancel();
        device.cancelReconnect();
        addItemView();
        timer = new Timer();
        timer.scheduleAtFixedRate(new NextRoundTimerTask(this), 1000L, 1000L);
        device.removeConnectStateListener(stateCallback);
        device.addConnectStateListener(stateCallback = new NextRoundStateListener(this));
        device.startScanWithTimeout(SCAN_TIME);
    }

    /**
     * Advances currentItem and inflates the new round's row, storing its views at index
     * currentItem - 1 in the per-round arrays. The previous round's log is folded first, and
     * itemTimesText and timeText are rebound to the new row.
     */
    private void addItemView() {
        itemTime = 0;
        if (currentItem >= 1) {
            itemLogLayouts[currentItem - 1].setVisibility(View.GONE);
        }
        currentItem++;
        linkedStatusText.setText(R.string.test_linked_status2);
        View view = getLayoutInflater().inflate(R.layout.activity_test_item, null);
        itemTimesText = (TextView) view.findViewById(R.id.tv_item_times);
        timeText = (TextView) view.findViewById(R.id.tv_item_time);
        itemLogLayouts[currentItem - 1] = (LinearLayout) view.findViewById(R.id.ll_item_log);
        itemTitleLayouts[currentItem - 1] = (LinearLayout) view.findViewById(R.id.ll_item_title);
        itemTitleLayouts[currentItem - 1].setOnClickListener(new ItemTitleClickListener(this));
        // Shows the round as "(n/10)", out of ITEM_MAX rounds.
        itemTimesText.setText("（" + currentItem + "/" + ITEM_MAX + "）");
        statusImages[currentItem - 1][0] = (ImageView) view.findViewById(R.id.iv_item_linked_status1);
        statusImages[currentItem - 1][1] = (ImageView) view.findViewById(R.id.iv_item_linked_status2);
        statusImages[currentItem - 1][2] = (ImageView) view.findViewById(R.id.iv_item_linked_status3);
        statusImages[currentItem - 1][3] = (ImageView) view.findViewById(R.id.iv_item_linked_status4);
        statusImages[currentItem - 1][4] = (ImageView) view.findViewById(R.id.iv_item_linked_status5);
        statusImages[currentItem - 1][5] = (ImageView) view.findViewById(R.id.iv_item_linked_status6);
        statusImages[currentItem - 1][6] = (ImageView) view.findViewById(R.id.iv_item_linked_status7);
        statusProgressBars[currentItem - 1][0] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status1);
        statusProgressBars[currentItem - 1][1] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status2);
        statusProgressBars[currentItem - 1][2] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status3);
        statusProgressBars[currentItem - 1][3] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status4);
        statusProgressBars[currentItem - 1][4] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status5);
        statusProgressBars[currentItem - 1][5] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status6);
        statusProgressBars[currentItem - 1][6] = (ProgressBar) view.findViewById(R.id.pb_item_linked_status7);
        statusTexts[currentItem - 1][0] = (TextView) view.findViewById(R.id.tv_item_linked_status1);
        statusTexts[currentItem - 1][1] = (TextView) view.findViewById(R.id.tv_item_linked_status2);
        statusTexts[currentItem - 1][2] = (TextView) view.findViewById(R.id.tv_item_linked_status3);
        statusTexts[currentItem - 1][3] = (TextView) view.findViewById(R.id.tv_item_linked_status4);
        statusTexts[currentItem - 1][4] = (TextView) view.findViewById(R.id.tv_item_linked_status5);
        statusTexts[currentItem - 1][5] = (TextView) view.findViewById(R.id.tv_item_linked_status6);
        statusTexts[currentItem - 1][6] = (TextView) view.findViewById(R.id.tv_item_linked_status7);
        processLayout.addView(view);
        // Posting defers ScrollToBottomTask until the view has processed the addView above.
        scrollView.post(new ScrollToBottomTask(this));
    }

    /**
     * Shows the progress dialog and posts one entry per round, numbered 1 to 10, with its result
     * (0 or 1) and duration. The post also carries the user id, phone model, IMEI, and the picked
     * device's name and MAC.
     */
    private void uploadTestData() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < ITEM_MAX; i++) {
            // A JSONException skips only that round's entry, so the array can hold fewer than ten.
            try {
                JSONObject object = new JSONObject();
                object.put("num", i + 1);
                object.put("type", itemResults[i]);
                object.put("time", itemTimes[i]);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        RequestParams params = getAppContext().getRequestParams();
        params.put("action", "uploadTestDate");
        params.put("userid", getAppContext().getUserStore().getUid());
        params.put("phone_model", Build.MODEL);
        params.put("phone_imei", telephonyManager.getDeviceId());
        params.put("device_name", deviceName);
        params.put("device_mac", macAddress);
        params.put("testDataArray", array.toString());
        // The base URL comes from the "api.base" system property, with a fixed fallback.
        // UploadCallback receives the reply.
        httpClient.post(System.getProperty("api.base", "https://api.example") + "/action/json/userdata.jsp", params, false, true, new UploadCallback(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_start_stop:
                // The label's text is the run state: the start text means idle and the stop text
                // means a run is going. Each action needs a confirmation.
                if (startStopText.getText().toString().equals(getString(R.string.test_start))) {
                    new AlertDialog.Builder(this).setTitle(R.string.test_hint_title1)
                            .setMessage(R.string.test_start_hint)
                            .setPositiveButton(R.string.app_ok, new StartConfirmListener(this))
                            .setNegativeButton(R.string.app_cancel, null).create().show();
                    break;
                }
                if (startStopText.getText().toString().equals(getString(R.string.test_stop))) {
                    showStopDialog();
                }
                break;
            case R.id.ll_explain:
                showExplainDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_test);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's paused flag and pending reconnection, and detaches this screen's
        // current listener.
        super.onDestroy();
        device.setDevicePaused(false);
        device.cancelReconnect();
        device.removeConnectStateListener(stateCallback);
        // A run still going is stopped as the stop button does, so its timer and rounds end here.
        if (startStopText.getText().toString().equals(getString(R.string.test_stop))) {
            timer.cancel();
            device.disconnect();
        }
    }
}
