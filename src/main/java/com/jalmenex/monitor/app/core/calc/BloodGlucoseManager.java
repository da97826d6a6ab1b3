/*
 * Manages one BLE glucose sensor session from scanning to stored readings. initBle creates the
 * BluetoothClient and setupCallbacks registers internal listeners on it; connectDevice or
 * reconnect then start a session. Device callbacks drive history sync, reference and limits
 * retrieval, device-info storage and inspection, which moves dataState from INIT to NORMAL.
 * Glucose batches are computed on a single-thread executor with the shared CGMalgorithm, saved,
 * then fanned out to registered listener lists. Several Timers run side by side, and resetState
 * cancels them; connectionState is replaced on connect, reconnect and reset, so callers must not
 * keep an old instance.
 */
package com.jalmenex.monitor.app.core.calc;

import algorithm.BloodGlucose;
import algorithm.CGMalgorithm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telrezo.ble.data.storage.DateFormats;
import com.zendaza.xuetang.R;
import com.telrezo.ble.data.storage.SensorRecords;
import com.telvitia.sdk.ble.core.listener.BleScanListener;
import com.telvitia.sdk.ble.core.listener.CodeListener;
import com.telvitia.sdk.ble.core.listener.CountListener;
import com.telvitia.sdk.ble.core.listener.DoneListener;
import com.telvitia.sdk.ble.core.listener.ItemListener;
import com.telvitia.sdk.ble.core.listener.LevelListener;
import com.telvitia.sdk.ble.core.listener.ListListener;
import com.telvitia.sdk.ble.core.listener.NameTimeListener;
import com.telvitia.sdk.ble.core.listener.PairListener;
import com.telvitia.sdk.ble.core.listener.ProgressListener;
import com.telvitia.sdk.ble.core.listener.RecordListener;
import com.telvitia.sdk.ble.core.listener.RecordsListener;
import com.telvitia.sdk.ble.core.listener.ResultListener;
import com.telvitia.sdk.ble.core.listener.SelectListener;
import com.telvitia.sdk.ble.core.listener.StartedListener;
import com.telvitia.sdk.ble.core.listener.TimeRangeListener;
import com.telvitia.sdk.ble.core.listener.ValueListener;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.ConnectLog;
import com.vellanor.ble.sdk.core.entity.GlobalState;
import com.vellanor.ble.sdk.core.entity.Reminder;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.d.a.a.a.sensordb.RemindDbUtils;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.telvitia.state.BleStateMessages;
import com.telvitia.state.LogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BloodGlucoseManager {
    private ItemListener timedRecordListener;
    private BleScanListener scanListener;
    private TimeRangeListener elapsedTimeListener;

    /**
     * 数据状态
     */
    public enum DataState {
        /**
         * 初始状态
         */
        DATASTATE_INIT,

        /**
         * 可以收集数据或者已经在收集数据的状态
         */
        DATASTATE_NORMAL
    }

    // Dependencies
    private final Context context;
    /**
     * Scan start and stop, device connect and the delayed running-time request are posted through
     * this handler rather than run on the caller's thread.
     */
    private final Handler mainHandler;

    // Algorithm
    private CGMalgorithm algorithm;

    // Executor
    private ExecutorService executor;
    /**
     * Called once per record of each processed batch, on the executor thread, before the batch is
     * written to the database.
     */
    private DoneListener completionListener;
    /**
     * Receives each sensor working state after the internal sensorStateListener has stored it and
     * run its sync and recovery steps.
     */
    private ValueListener externalSensorStateListener;
    private LevelListener externalVoltageListener;
    private PairListener inspectionListener;
    /**
     * Internal dispatcher given to the device; this class also feeds it its own codes, such as
     * 1209, 1102, 10198, 20301, 20302 and 20303, so they reach external listeners and the event
     * log in the same way.
     */
    private ProgressListener connectStateListener;
    private ValueListener sensorStateListener;
    private RecordListener glucoseListener;
    private CodeListener batteryTimeListener;
    private CountListener runningTimeListener;
    /**
     * Stays null until initBle runs, and many methods below dereference it without a check, so
     * initBle must come first.
     */
    private BluetoothClient bleDevice = null;
    private StartedListener disconnectListener;
    /**
     * Read only when a disconnect code arrives in NORMAL state; it decides whether reconnect is
     * started.
     */
    private boolean autoReconnect = true;
    private BluetoothLeScanner leScanner;
    private ResultListener limitsListener;
    /**
     * External callback set through setFirmwareListener; firmwareListener below is the internal
     * one handed to the device, which forwards here.
     */
    private NameTimeListener firmwareCallback;       // 固件版本回调
    private LevelListener voltageListener;
    private ListListener referencesListener;
    private NameTimeListener firmwareListener;
    private RecordsListener batchListener;
    private ItemListener glucoseLogListener;         // 血糖日志变化回调
    private SelectListener alarmListener;
    /**
     * Connection log appended by addStateEvent, addEvent and the scan callback; connectDevice
     * clears it and getEvents hands out this same list.
     */
    private ArrayList<ConnectLog> eventList = new ArrayList<ConnectLog>();
    private Timer elapsedTimer;                      // 测量时间
    /**
     * Created up front so the cancel in the disconnect handler has an object; each
     * scheduleRecovery replaces it with a new Timer.
     */
    private Timer initTimer = new Timer();           // 初始化延时
    /**
     * External listeners for the internal dispatchers; null entries found during dispatch are
     * removed from these lists.
     */
    private ArrayList<ProgressListener> connectStateListeners = new ArrayList<ProgressListener>();
    private ArrayList<SelectListener> alarmListeners = new ArrayList<SelectListener>();
    private ArrayList<RecordListener> glucoseListeners = new ArrayList<RecordListener>();
    private ArrayList<StartedListener> disconnectListeners = new ArrayList<StartedListener>();
    private ArrayList<CodeListener> batteryTimeListeners = new ArrayList<CodeListener>();
    private ArrayList<CountListener> runningTimeListeners = new ArrayList<CountListener>();
    /**
     * Holds the 180000 ms reconnection deadline started by reconnect and cancelled when the saved
     * device is seen again.
     */
    private Timer reconnectionTimer;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private BluetoothAdapter adapter;
    /**
     * Used only below API 21, where it restarts the legacy LE scan every 2500 ms.
     */
    private Timer crazyScanTimer;
    private Timer scanStopTimer;                     // 停止搜索
    private Timer reconnectTimer;
    private Timer voltageTimer;
    /**
     * INIT until inspection or device-info storage finishes; glucose is only computed in NORMAL.
     */
    public DataState dataState = DataState.DATASTATE_INIT;
    /**
     * Together with overThresholdCount, counted by checkVoltage and reset to 0 after each
     * evaluation and on connectDevice.
     */
    public int voltageCheckCount = 0;   // 监测次数
    public int overThresholdCount = 0;  // 超过阈值次数
    private int userId;
    /**
     * A value of -1 makes scanning and connecting return early and makes the id getters return
     * empty values or -1.
     */
    private int availability = 1;
    /**
     * Set to 1 when a timed scan starts, 2 when its timeout fires and is reported to scanListener,
     * and 0 on cancelReconnect.
     */
    private int scanPhase = 0;
    /**
     * Starts at 0, so the first voltage reading after a connect always passes the 10 second gap in
     * checkVoltage.
     */
    private long lastVoltageCheckTime = 0;
    /**
     * Set by connectDevice and reconnect; it gates voltage evaluation and the start of voltage
     * polling in runInspection, and checkVoltage clears it after one verdict.
     */
    private boolean firstVoltageCheck = false;
    private GlobalState connectionState;

    // ==================== Constructor ====================

    public BloodGlucoseManager(Context context, Handler mainHandler) {
        // No Bluetooth work happens here; initBle must be called before any connect or sync
        // method.
        this.context = context;
        this.mainHandler = mainHandler;
        this.algorithm = GlucoseCalculator.createCalculator();
        // A single thread keeps batches in arrival order, which matters because the shared
        // algorithm is fed readings one after another.
        this.executor = Executors.newSingleThreadExecutor();
        this.connectionState = new GlobalState(context);
    }

    /**
     * 将 CGM 的配置信息转存到数据库
     */
    private void saveDeviceSettings(AppropriateLimits settings) {
        // A zero field is treated as unset and given a fixed default; any nonzero limit from the
        // device is kept.
        if (settings.getSevereHypoglycemia() == 0) {
            settings.setSevereHypoglycemia(25);
        }
        if (settings.getHypoglycemia() == 0) {
            settings.setHypoglycemia(39);
        }
        if (settings.getHyperglycemia() == 0) {
            settings.setHyperglycemia(111);
        }
        if (settings.getPostprandial2Hour() == 0) {
            settings.setPostprandial2Hour(78);
        }
        // Limits arrive only on the newer-firmware path (requestLimits, then limitsListener, then
        // here), and saving them continues the same chain into saveDeviceInfo.
        settings.setSensorId(getDeviceSerial());
        settings.setIsUpdate(0);
        settings.setTimestamp(System.currentTimeMillis());
        SensorRecordHelper.saveSensorRecord(this.context, settings);
        this.saveDeviceInfo();
    }

    /**
     * 将日志存入数据库
     */
    private void saveBgLog(BgLog record) {
        // The record timestamp is in milliseconds; dividing by 1000 suits fmtDate, which
        // multiplies back, so the sub-second part is dropped, e.g. 1234567 ms formats as 1234000
        // ms.
        String time = fmtDate(record.getTimestamp() / 1000);
        record.setLauncherId(getDeviceId());
        record.setUserId(getUserId());
        record.setSensorId(getDeviceSerial());
        record.setTime(time);
        record.setContent(BluetoothClient.getLogTypeName(record.getType()));
        // The timed record listener is told only when the database save reports success.
        if (LogRecordHelper.saveLogRecord(this.context, record) && this.timedRecordListener != null) {
            this.timedRecordListener.onItem(record);
        }

        LogHelper.info("BGManager", "日志>>" + record.getContent() + record.getType());
    }

    /**
     * 将固件版本信息存入 SharedPreferences 并回调上层
     */
    private void updateFirmwareVersion(String versionName, long versionCode) {
        // The external callback fires first; the name is then kept under the firmwareVersion key
        // of the BGManager preferences, which getStoredFirmwareVersion reads back with "unknown"
        // as default.
        if (this.firmwareCallback != null) {
            this.firmwareCallback.onNameTime(versionName, versionCode);
        }
        SharedPreferences prefs = this.context.getSharedPreferences("BGManager", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("firmwareVersion", versionName);
        editor.apply();
    }

    /**
     * 保存参比记录
     */
    private void saveReferenceRecords(ArrayList<BgReference> refAssistants) {
        // Each reference is stamped with the current user, this sensor's serial and isUpdate 0
        // before storage.
        for (int i = 0; i < refAssistants.size(); i++) {
            refAssistants.get(i).setUserId(getUserId());
            refAssistants.get(i).setSensorId(getDeviceSerial());
            refAssistants.get(i).setIsUpdate(0);
        }
        // Existing references for this serial are deleted first, so the stored set matches the
        // list the device just sent instead of growing with duplicates.
        ReferenceRecordHelper.deleteBySensorId(this.context, getDeviceSerial());
        ReferenceRecordHelper.saveNewRecords(this.context, refAssistants);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();
        // The device's lastAck is stored as the local reference count; needsReferenceSync compares
        // against it to decide whether to fetch references again.
        editor.putInt("Reference_Record_Number", getBleDevice().getLastAck());
        editor.apply();
        // isSyncing is later passed by saveDeviceInfo as the isReference flag of runInspection.
        getConnectionState().isSyncing = true;
        // Firmware at or above 66306 asks the device for limits; older firmware saves device info
        // directly. scheduleRecovery makes the same split.
        if (this.bleDevice.getFirmwareVersionCode() >= 66306L) {
            this.bleDevice.requestLimits();
        } else {
            this.saveDeviceInfo();
        }
    }

    /**
     * 处理血糖数据回调：注入用户 ID、计算血糖、保存、通知
     */
    private void processGlucoseRecords(final List<BgRecord> bgRecords) {
        // An empty batch stops here; the task below also relies on get(0) for its recovery reason.
        if (bgRecords.isEmpty()) {
            return;
        }
        Runnable processingTask = new Runnable() {
            @Override
            public void run() {
                // The serial is read once on the executor thread and used for every record and for
                // the later recalculation check.
                String deviceSerial = BloodGlucoseManager.this.bleDevice.getDeviceKey();
                for (BgRecord record : bgRecords) {
                    String dateStr = DateFormats.dateTimeFormat.format(new Date(record.getTimestamp()));
                    record.setUserId(BloodGlucoseManager.this.getUserId());
                    float current = record.getCurrent();
                    float bgValue = 0.0f;
                    float bgoValue = 0.0f;
                    float glucose = 0.0f;
                    // Glucose is computed only in NORMAL. In INIT the records are stored with 0 in
                    // glucose and rawGlucose. The raw reading is divided by 100 first, e.g.
                    // 1234 becomes 12.34.
                    if (BloodGlucoseManager.this.dataState == DataState.DATASTATE_NORMAL) {
                        // The shared algorithm keeps state between calls, so readings must reach
                        // it in order; the single-thread executor keeps that order.
                        BloodGlucose bgResult = BloodGlucoseManager.this.algorithm.calcBloodGlucose(
                                current / 100.0f, record.getTimestamp());
                        bgValue = (float) bgResult.getBG();
                        bgoValue = (float) bgResult.getBGO();
                        // A negative BG is clamped to 0 in glucose, while rawGlucose keeps the
                        // unclamped BGO value.
                        glucose = bgValue < 0.0f ? 0.0f : bgValue;
                        LogHelper.info("BGManager", "监测状态,计算得血糖:" + record.getSerialNum() + ">>>"
                                + glucose);
                    }
                    record.setGlucose(glucose);
                    record.setRawGlucose(bgoValue);
                    record.setSensorId("" + deviceSerial);
                    record.setLauncherId("" + BloodGlucoseManager.this.bleDevice.getDeviceName());
                    record.setTime("" + dateStr);
                    // Each record overwrites the connection state's current record, so after the
                    // loop it holds the batch's last record.
                    BloodGlucoseManager.this.connectionState.setBgRecord(record);
                    if (BloodGlucoseManager.this.completionListener != null) {
                        BloodGlucoseManager.this.completionListener.onDone();
                    }
                }

                // The whole batch is saved in one call after the loop; a failed save is only left
                // unlogged and the steps below still run.
                if (AssistantRecordHelper.saveRecords(BloodGlucoseManager.this.context,
                        bgRecords)) {
                    String typesDesc = "[";
                    for (BgRecord r : bgRecords) {
                        typesDesc = typesDesc + r.getSerialNum() + " ";
                    }
                    typesDesc = typesDesc + "]";
                    LogHelper.info("BGManager", "保存血糖数据数据成功!"
                            + bgRecords.size() + ">>>>" + typesDesc);
                }

                // A processed batch resets the connection state's retry counter.
                BloodGlucoseManager.this.getConnectionState().retryCount = 0;
                // In INIT a delayed recovery is scheduled with the first record in its reason; in
                // NORMAL the elapsed-time timer is restarted from the first stored record.
                if (BloodGlucoseManager.this.dataState == DataState.DATASTATE_INIT) {
                    BloodGlucoseManager.this.scheduleRecovery(
                            "onDataCallBack"
                                    + bgRecords.get(0));
                } else {
                    BloodGlucoseManager.this.startElapsedTimer();
                }
                if (BloodGlucoseManager.this.dataState == DataState.DATASTATE_NORMAL) {
                    // If a stored rawGlucose series has a positive value followed by a
                    // non-positive one, the whole sensor is recalculated. The latest stored record
                    // is then reported instead of this batch's last record.
                    if (BloodGlucoseManager.this.recalculateIfAbnormal(deviceSerial)) {
                        BgRecord latestRef = AssistantRecordHelper.findLatestRecord(
                                BloodGlucoseManager.this.context, deviceSerial);
                        BloodGlucoseManager.this.glucoseListener.onRecord(latestRef);
                    } else if (BloodGlucoseManager.this.glucoseListener != null) {
                        BloodGlucoseManager.this.glucoseListener.onRecord(
                                bgRecords.get(bgRecords.size() - 1));
                    }
                }
            }
        };
        this.executor.execute(processingTask);
    }

    /**
     * 监测电压
     */
    private void checkVoltage(int voltage) {
        // Only readings at least 10000 ms after the last accepted one, and only while
        // firstVoltageCheck is set, are counted; others are just logged. Each accepted reading
        // raises voltageCheckCount and, if at or below 2935, overThresholdCount. Once the count is
        // 9 and polling is running, the next accepted reading is judged instead of counted: 7 or
        // more low readings raise warning 30701. Example: 9 readings with 7 at 2900 give an alarm
        // on the tenth.
        long intervalMs = System.currentTimeMillis() - this.lastVoltageCheckTime;
        if (this.firstVoltageCheck && intervalMs >= 10000) {
            this.lastVoltageCheckTime = System.currentTimeMillis();
            // Counting continues while fewer than 9 readings are taken, or while no voltage timer
            // exists.
            if (this.voltageCheckCount != 9 || this.voltageTimer == null) {
                this.voltageCheckCount++;
                LogHelper.info("监测电压", "测量次数：" + this.voltageCheckCount);
                if (voltage <= 2935) {
                    this.overThresholdCount++;
                    LogHelper.info("监测电压", "超过阈值次数：" + this.overThresholdCount);
                    return;
                }
                return;
            }
            if (this.overThresholdCount >= 7) {
                this.alarmListener.onSelected(30701);
                LogHelper.info("监测电压", "报警了");
            } else {
                LogHelper.info("监测电压", "没报");
            }
            // After one verdict, polling stops and the counters reset; firstVoltageCheck stays
            // false until connectDevice or reconnect sets it again.
            this.firstVoltageCheck = false;
            this.voltageTimer.cancel();
            this.voltageCheckCount = 0;
            this.overThresholdCount = 0;
            return;
        }
        LogHelper.info("监测电压", "isFirstCheck:"
                + this.firstVoltageCheck + "=====上次间隔:" + (intervalMs / 1000));
    }

    /**
     * 每 10 秒请求一次电压，直到 checkVoltage 做出判断后取消
     */
    private void startVoltageTimer() {
        // Polling starts at once and repeats every 10000 ms, matching the 10 second gate in
        // checkVoltage; each reply arrives through voltageListener.
        if (this.voltageTimer != null) {
            this.voltageTimer.cancel();
        }
        this.voltageTimer = new Timer();
        this.voltageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (BloodGlucoseManager.this.bleDevice != null) {
                    BloodGlucoseManager.this.bleDevice.requestVoltage();
                }
            }
        }, 0, 10000);
    }

    /**
     * 有的状态需要保存
     */
    private void addStateEvent(int state) {
        // Only codes in this list are recorded; any other code returns without touching the event
        // log.
        if (state != 20301 &&
                state != 0 &&
                state != 10101 &&
                state != 10102 &&
                state != 10103 &&
                state != 10202 &&
                state != 10301 &&
                state != 10302 &&
                state != 10304 &&
                state != 10401 &&
                state != 10402 &&
                state != 10404 &&
                state != 10501 &&
                state != 10502 &&
                state != 10504 &&
                state != 10505 &&
                state != 10601 &&
                state != 10602 &&
                state != 10604 &&
                state != 10605 &&
                state != 20101 &&
                state != 20102 &&
                state != 10199 &&
                state != 20302 &&
                state != 1101 &&
                state != 1102) {
            return;
        }
        // The entry carries both the current time and its formatted string.
        ConnectLog event = new ConnectLog(new Date(System.currentTimeMillis()), state, currentTimeString());
        this.eventList.add(event);
    }

    /**
     * 多久判断一下，该恢复一些工作
     */
    private void scheduleRecovery(final String reason) {

        // Recovery is skipped while the device is in its binding stage.
        if (bleDevice != null && this.bleDevice.getConnectStage() == BluetoothClient.ConnectStage.BINDING) {
            return;
        }
        System.out.println( "开始恢复现场");
        // Cancelling the pending task means only the latest call runs, 6000 ms after it; calls
        // that keep coming within 6 seconds keep postponing it.
        if (this.initTimer != null) {
            this.initTimer.cancel();
        }
        TimerTask initTimerTask = new TimerTask() {
            @Override
            public void run() {
                LogHelper.info("BGManager", "现场恢复：form = ["
                        + reason + "]");
                // Runs on the timer thread and reads bleDevice without a null check.
                long version = BloodGlucoseManager.this.bleDevice.getFirmwareVersionCode();
                LogHelper.info("BGManager", "获取的固件版本版本code："
                        + version);
                // Firmware below 66306 emits progress 1209 through the dispatcher before
                // continuing.
                if (version < 66306L) {
                    Log.d("BGManager", "initData:>>>>> 0");
                    BloodGlucoseManager.this.connectStateListener.onProgress(1209);
                }
                // Unless the working state is 20201, history comes first; when syncHistory sends a
                // request this run ends, and the next INIT batch schedules recovery again.
                if (connectionState.deviceWorkingState != 20201) {
                    Log.d("BGManager", "initData:>>>>> 1");
                    if (BloodGlucoseManager.this.syncHistory()) {
                        Log.d("BGManager", "initData:>>>>> 2");
                        return;
                    }
                }

                Log.d("BGManager", "initData:>>>>> 3");
                // Reference records are pulled before limits when the device's count differs from
                // the stored one. Otherwise newer firmware asks for the limits and older firmware
                // saves device info directly.
                if (BloodGlucoseManager.this.needsReferenceSync()) {
                    Log.d("BGManager", "initData:>>>>> 4");
                    BloodGlucoseManager.this.bleDevice.requestReferences();
                }
                else {
                    Log.d("BGManager", "initData:>>>>> 5");
                    if (version >= 66306L) {
                        Log.d("BGManager", "initData:>>>>> 6");
                        BloodGlucoseManager.this.bleDevice.requestLimits();
                    } else {
                        Log.d("BGManager", "initData:>>>>> 7");
                        BloodGlucoseManager.this.saveDeviceInfo();
                    }
                }

            }
        };
        this.initTimer = new Timer();
        this.initTimer.schedule(initTimerTask, 6000);
    }

    /**
     * 重置一些状态
     */
    private void resetState() {
        // Stops scanning, disconnects the device, cancels every timer, then replaces
        // connectionState and the executor.
        stopCrazyScan();
        if (bleDevice != null) {
            this.bleDevice.disconnect(true);
        }
        if (this.reconnectionTimer != null) {
            this.reconnectionTimer.cancel();
        }
        if (this.crazyScanTimer != null) {
            this.crazyScanTimer.cancel();
        }
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
        if (this.crazyScanTimer != null) {
            this.crazyScanTimer.cancel();
        }
        if (this.scanStopTimer != null) {
            this.scanStopTimer.cancel();
        }
        if (this.elapsedTimer != null) {
            this.elapsedTimer.cancel();
        }
        if (this.initTimer != null) {
            this.initTimer.cancel();
        }
        if (this.voltageTimer != null) {
            this.voltageTimer.cancel();
        }
        // The working state is zeroed on the old state object first, so anything still holding it
        // sees 0.
        this.connectionState.deviceWorkingState = 0;
        this.connectionState = new GlobalState(this.context);
        this.connectionState.isConnect = false;
        // shutdownNow interrupts a running batch and drops queued ones; the new executor takes
        // later batches.
        this.executor.shutdownNow();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 启动疯狂搜索
     */
    private void startCrazyScan() {
        // On API 21 and above one continuous low-latency scan is started and no timer is used;
        // below 21 the timer stops and restarts the legacy scan every 2500 ms after a 1000 ms
        // delay.
        LogHelper.error("BGManager", "BleManager.crazyScanStart()");
        // Cancelling first keeps a second call from leaving two restart timers running.
        if (this.crazyScanTimer != null) {
            this.crazyScanTimer.cancel();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            LogHelper.error("BGManager", "crazyScanStart 21");
            this.leScanner = this.adapter.getBluetoothLeScanner();
            final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            final List<ScanFilter> filters = new ArrayList<>();
            // A filter built with no criteria matches any advertisement, so matching is done in
            // leScanCallback instead.
            filters.add(new ScanFilter.Builder().build());
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BloodGlucoseManager.this.leScanner != null && Build.VERSION.SDK_INT >= 21) {
                        BloodGlucoseManager.this.leScanner.startScan(filters, scanSettings, BloodGlucoseManager.this.scanCallback);
                    }
                }
            });
            return;
        }
        this.crazyScanTimer = new Timer();
        this.crazyScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (BloodGlucoseManager.this.adapter != null) {
                    BloodGlucoseManager.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BloodGlucoseManager.this.adapter != null) {
                                BloodGlucoseManager.this.adapter.stopLeScan(BloodGlucoseManager.this.leScanCallback);
                                BloodGlucoseManager.this.adapter.startLeScan(BloodGlucoseManager.this.leScanCallback);
                            }
                        }
                    });
                }
            }
        }, 1000, 2500);
    }

    /**
     * 停止疯狂搜索
     */
    private void stopCrazyScan() {
        LogHelper.error("BGManager", "BleManager.crazyScanStop()");
        // On API 21 and above with a scanner present only stopScan is posted and the legacy timer
        // path is not touched.
        if (Build.VERSION.SDK_INT >= 21 && this.leScanner != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        BloodGlucoseManager.this.leScanner.stopScan(BloodGlucoseManager.this.scanCallback);
                    }
                }
            });
            return;
        }
        if (this.crazyScanTimer != null) {
            this.crazyScanTimer.cancel();
        }
        if (this.adapter != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BloodGlucoseManager.this.adapter.stopLeScan(BloodGlucoseManager.this.leScanCallback);
                }
            });
        }
    }

    /**
     * 存储当前的传感器信息入库
     */
    private void saveDeviceInfo() {
        // Updates the stored sensor entry, or creates one when the lookup finds nothing, and then
        // continues the setup chain.
        LogHelper.error("BGManager", "DeviceID:" + bleDevice.getDeviceName());
        SensorInfo sensorInfo = LauncherSensorHelper.findBySensorId(this.context, bleDevice.getDeviceName());
        if (sensorInfo == null) {
            sensorInfo = new SensorInfo();
        }
        sensorInfo.setSensorId(bleDevice.getDeviceKey());
        sensorInfo.setLauncherId(bleDevice.getDeviceName());
        sensorInfo.setDeviceAddress(bleDevice.getDeviceAddress());
        sensorInfo.setDeviceName(bleDevice.getRawDeviceName());
        sensorInfo.setUid(String.valueOf(this.userId));
        sensorInfo.setInitTimeStamp(getSyncTime());
        sensorInfo.setLastTime(System.currentTimeMillis());
        int state = getBleDevice().getRecordIndex();
        // A record index of 0 or below leaves the stored state unchanged.
        if (state > 0) {
            sensorInfo.setState(state);
        }
        LauncherSensorHelper.saveLauncherSensor(this.context, sensorInfo);
        this.connectStateListener.onProgress(20301);
        // With working state 20201 inspection is skipped: 20302 or 20303 is reported depending on
        // isFault, dataState becomes NORMAL and the elapsed timer starts.
        if (this.connectionState.deviceWorkingState == 20201) {
            if (this.connectStateListener != null) {
                this.connectStateListener.onProgress(this.bleDevice.isFault() ? 20303 : 20302);
            }
            this.dataState = DataState.DATASTATE_NORMAL;
            startElapsedTimer();
            return;
        }
        // Otherwise the full inspection runs, with isSyncing from the reference step as its
        // isReference flag.
        runInspection(true, this.inspectionListener, getConnectionState().isSyncing);
    }

    /**
     * 初始化所有回调
     */
    private void setupCallbacks() {
        // Builds every internal listener and registers it on bleDevice, so bleDevice must exist;
        // each call replaces the previous set.
        this.batchListener = new RecordsListener() {
            @Override
            public void onRecords(List<BgRecord> bgRecords) {
                BloodGlucoseManager.this.processGlucoseRecords(bgRecords);
            }
        };
        this.glucoseListener = new RecordListener() {
            @Override
            public void onRecord(BgRecord record) {
                if (record == null) {
                    return;
                }
                // The alarm evaluator's result is used as both the alarm code and the reminder
                // type; -1 means no alarm.
                int bloodGlucoseState = BloodGlucoseManager.this.connectionState.getAlarmEvaluator().evaluateAlarm(record);
                if (bloodGlucoseState != -1) {
                    BloodGlucoseManager.this.alarmListener.onSelected(bloodGlucoseState);
                    Reminder blueRemain = new Reminder();
                    blueRemain.setUserId(String.valueOf(BloodGlucoseManager.this.getUserId()));
                    blueRemain.setTitle("");
                    blueRemain.setContent("");
                    blueRemain.setType(bloodGlucoseState);
                    blueRemain.setTimeStamp(System.currentTimeMillis());
                    blueRemain.setSensorId(BloodGlucoseManager.this.getDeviceSerial());
                    RemindDbUtils.saveRemind(BloodGlucoseManager.this.context, blueRemain);
                }
                // A null entry is removed and the index stepped back, so the element that slides
                // into its place is not skipped.
                int i = 0;
                while (true) {
                    int i2 = i;
                    if (i2 < BloodGlucoseManager.this.glucoseListeners.size()) {
                        if (BloodGlucoseManager.this.glucoseListeners.get(i2) != null) {
                            BloodGlucoseManager.this.glucoseListeners.get(i2).onRecord(record);
                        } else {
                            BloodGlucoseManager.this.glucoseListeners.remove(i2);
                            i2--;
                        }
                        i = i2 + 1;
                    } else {
                        return;
                    }
                }
            }
        };
        this.glucoseLogListener = new ItemListener() {
            @Override
            public void onItem(BgLog bgLog) {
                BloodGlucoseManager.this.saveBgLog(bgLog);
            }
        };
        this.firmwareListener = new NameTimeListener() {
            @Override
            public void onNameTime(String name, long time) {
                BloodGlucoseManager.this.updateFirmwareVersion(name, time);
            }
        };
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The saved address, while paired and with rssi above -80, ends the reconnection:
                // -79 qualifies, -80 does not. The event is logged, 1102 emitted, the 180 second
                // deadline cancelled, scanning stopped and the device asked to retry.
                if (device.getAddress().equals(BloodGlucoseManager.this.connectionState.address) && BloodGlucoseManager.this.connectionState.isPaired && rssi > -80) {
                    LogHelper.error("BGManager", "BleManager.onLeScan(device = [" + device + "], rssi = [" + rssi + "], scanRecord = [" + scanRecord + "])");
                    BloodGlucoseManager.this.addEvent(new ConnectLog(String.format(BloodGlucoseManager.this.context.getString(R.string.reconnectionScanning), rssi)));
                    BloodGlucoseManager.this.connectStateListener.onProgress(1102);
                    BloodGlucoseManager.this.reconnectionTimer.cancel();
                    BloodGlucoseManager.this.stopCrazyScan();
                    BloodGlucoseManager.this.bleDevice.retryConnect();
                } else if (BloodGlucoseManager.this.scanListener != null) {
                    BloodGlucoseManager.this.scanListener.onDeviceFound(device, rssi);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 21) {
            this.scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult result : results) {
                        try {
                            // Results from the API 21 scanner are forwarded to the legacy callback
                            // with their raw record bytes; an exception on one result is printed
                            // and the rest of the batch still runs.
                            BloodGlucoseManager.this.leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A scan failure is passed to the superclass only; no retry or state change
                    // follows.
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    try {
                        BloodGlucoseManager.this.leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        this.sensorStateListener = new ValueListener() {
            @Override
            public void onValue(int state) {
                // The state is stored before syncHistory runs, because syncHistory checks it for
                // 20201.
                BloodGlucoseManager.this.connectionState.deviceWorkingState = state;
                if (state == 20201 && BloodGlucoseManager.this.dataState == DataState.DATASTATE_INIT) {
                    BloodGlucoseManager.this.scheduleRecovery("传感器初始中");
                }
                BloodGlucoseManager.this.syncHistory();
                if (BloodGlucoseManager.this.dataState == DataState.DATASTATE_INIT) {
                    // In INIT recovery is scheduled again after the sync; because scheduleRecovery
                    // cancels the pending task, the one carrying the state code is the one that
                    // runs.
                    BloodGlucoseManager.this.scheduleRecovery("" + state);
                }
                if (BloodGlucoseManager.this.externalSensorStateListener != null) {
                    BloodGlucoseManager.this.externalSensorStateListener.onValue(state);
                }
            }
        };
        this.alarmListener = new SelectListener() {
            @Override
            public void onSelected(int warning) {
                LogHelper.error("警告", BleStateMessages.describeState(warning));
                int i = 0;
                while (true) {
                    int i2 = i;
                    if (i2 < BloodGlucoseManager.this.alarmListeners.size()) {
                        if (BloodGlucoseManager.this.alarmListeners.get(i2) != null) {
                            BloodGlucoseManager.this.alarmListeners.get(i2).onSelected(warning);
                        } else {
                            BloodGlucoseManager.this.alarmListeners.remove(i2);
                            i2--;
                        }
                        i = i2 + 1;
                    } else {
                        return;
                    }
                }
            }
        };
        this.connectStateListener = new ProgressListener() {
            @Override
            public void onProgress(int code) {
                LogHelper.error("BGManager", "BleManager.onConnectStateChange(stateCode = [" + code + "])");
                // Every code passes through addStateEvent, which keeps only the listed ones.
                BloodGlucoseManager.this.addStateEvent(code);

                // Code 10703 triggers a history sync, except in INIT while the working state is
                // 20201.
                if (code == 10703) {
                    if (BloodGlucoseManager.this.dataState != DataState.DATASTATE_INIT || BloodGlucoseManager.this.connectionState.deviceWorkingState != 20201) {
                        BloodGlucoseManager.this.syncHistory();
                    }
                }
                // External listeners see the original code before the disconnect handling below
                // adds any 10198.
                for (int i = 0; i < BloodGlucoseManager.this.connectStateListeners.size(); i++) {
                    if (BloodGlucoseManager.this.connectStateListeners.get(i) != null) {
                        BloodGlucoseManager.this.connectStateListeners.get(i).onProgress(code);
                    } else {
                        BloodGlucoseManager.this.connectStateListeners.remove(i);
                        i--;
                    }
                }
                // A disconnect code in INIT is turned into 10198 through this same dispatcher; in
                // NORMAL with autoReconnect the pending recovery is cancelled and reconnect starts
                // for the saved address.
                if (code == 10199 || code == 1101) {
                    if (BloodGlucoseManager.this.dataState == DataState.DATASTATE_INIT) {
                        BloodGlucoseManager.this.connectStateListener.onProgress(10198);
                    } else if (BloodGlucoseManager.this.autoReconnect) {
                        BloodGlucoseManager.this.initTimer.cancel();
                        BloodGlucoseManager.this.reconnect(BloodGlucoseManager.this.connectionState.address, BloodGlucoseManager.this.userId);
                    }
                }
                // Code 10198, from here or the reconnection deadline, clears the paired flag,
                // resets all state and tells disconnect listeners.
                if (code == 10198) {
                    BloodGlucoseManager.this.connectionState.isPaired = false;
                    BloodGlucoseManager.this.resetState();
                    BloodGlucoseManager.this.disconnectListener.onStarted();
                }
            }
        };
        this.disconnectListener = new StartedListener() {
            @Override
            public void onStarted() {
                int i = 0;
                while (true) {
                    int i2 = i;
                    if (i2 < BloodGlucoseManager.this.disconnectListeners.size()) {
                        if (BloodGlucoseManager.this.disconnectListeners.get(i2) != null) {
                            BloodGlucoseManager.this.disconnectListeners.get(i2).onStarted();
                        } else {
                            BloodGlucoseManager.this.disconnectListeners.remove(i2);
                            i2--;
                        }
                        i = i2 + 1;
                    } else {
                        return;
                    }
                }
            }
        };
        this.runningTimeListener = new CountListener() {
            @Override
            public void onCount(int code) {
                // Null entries are skipped, not removed, and an exception from one listener does
                // not stop the others; the list must not change during this loop.
                for (CountListener listener : BloodGlucoseManager.this.runningTimeListeners) {
                    if (listener != null) {
                        try {
                            listener.onCount(code);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        this.batteryTimeListener = new CodeListener() {
            @Override
            public void onCode(int level) {
                // Battery listeners are called directly with no null check or exception guard.
                for (CodeListener listener : BloodGlucoseManager.this.batteryTimeListeners) {
                    listener.onCode(level);
                }
                // The running-time request goes out 3000 ms after listeners are told.
                BloodGlucoseManager.this.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BloodGlucoseManager.this.bleDevice != null) {
                            BloodGlucoseManager.this.bleDevice.requestRunningTime();
                        }
                    }
                }, 3000);
            }
        };
        this.referencesListener = new ListListener() {
            @Override
            public void onList(ArrayList<BgReference> list) {
                BloodGlucoseManager.this.saveReferenceRecords(list);
            }
        };
        this.voltageListener = new LevelListener() {
            @Override
            public void onLevel(int v) {
                // The internal voltage check runs before the external listener sees the reading.
                BloodGlucoseManager.this.checkVoltage(v);
                if (BloodGlucoseManager.this.externalVoltageListener != null) {
                    BloodGlucoseManager.this.externalVoltageListener.onLevel(v);
                }
            }
        };
        this.limitsListener = new ResultListener() {
            @Override
            public void onResult(AppropriateLimits result) {
                BloodGlucoseManager.this.saveDeviceSettings(result);
            }
        };
        // Each internal listener is attached to the device here, which is how device events enter
        // this class.
        this.bleDevice.setStatusListener(this.connectStateListener);
        this.bleDevice.setStateListener(this.sensorStateListener);
        this.bleDevice.setMonitorListener(this.batchListener);
        this.bleDevice.setLogListener(this.glucoseLogListener);
        this.bleDevice.setFirmwareVersionListener(this.firmwareListener);
        this.bleDevice.setAlarmListener(this.alarmListener);
        this.bleDevice.setReferencesListener(this.referencesListener);
        this.bleDevice.setVoltageListener(this.voltageListener);
        this.bleDevice.setLimitsListener(this.limitsListener);
        this.bleDevice.setBatteryListener(this.batteryTimeListener);
        this.bleDevice.setRuntimeListener(this.runningTimeListener);
    }

    /**
     * 请求电池时间
     */
    private void requestBatteryTime() {
        // Starts the chain battery time, then 3000 ms later running time, both delivered through
        // the listeners set up above.
        LogHelper.debug("电池时间", "开始获取电池时间");
        if (bleDevice != null) {
            this.bleDevice.requestBatteryTime();
        }
    }

    // ==================== Public API ====================

    public String fmtDate(long seconds) {
        // Takes seconds, not milliseconds; e.g. 1234 formats the instant 1234000 ms after the
        // epoch.
        return DateFormats.dateTimeFormat.format(new java.util.Date(seconds * 1000L));
    }

    /**
     * The duration is in milliseconds; below 1000 no stop timer is scheduled, so scanning runs
     * until cancelReconnect. Example: 10000 reports phase 2 and stops scanning after 10 seconds.
     */
    public void startScanWithTimeout(int duration) {
        if (this.availability == -1) {
            return;
        }
        this.scanPhase = 1;
        if (this.scanStopTimer != null) {
            this.scanStopTimer.cancel();
        }
        this.scanStopTimer = new Timer();
        if (duration >= 1000) {
            this.scanStopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BloodGlucoseManager.this.scanPhase = 2;
                    if (BloodGlucoseManager.this.scanListener != null) {
                        BloodGlucoseManager.this.scanListener.onStateChanged(BloodGlucoseManager.this.scanPhase);
                    }
                    BloodGlucoseManager.this.stopCrazyScan();
                }
            }, duration);
        }
        startCrazyScan();
    }

    /**
     * Entries are appended without a duplicate check.
     */
    public void addEvent(ConnectLog event) {
        this.eventList.add(event);
    }

    /**
     * These add methods skip a listener already present by equals, so each is called once per
     * event.
     */
    public void addDisconnectListener(StartedListener listener) {
        if (!this.disconnectListeners.contains(listener)) {
            this.disconnectListeners.add(listener);
        }
    }

    public void addConnectStateListener(ProgressListener listener) {
        if (!this.connectStateListeners.contains(listener)) {
            this.connectStateListeners.add(listener);
        }
    }

    public void setScanListener(BleScanListener listener) {
        this.scanListener = listener;
    }

    public void setSensorStateListener(ValueListener listener) {
        this.externalSensorStateListener = listener;
    }

    public void addAlarmListener(SelectListener listener) {
        if (!this.alarmListeners.contains(listener)) {
            this.alarmListeners.add(listener);
        }
    }

    public void addGlucoseListener(RecordListener listener) {
        if (!this.glucoseListeners.contains(listener)) {
            this.glucoseListeners.add(listener);
        }
    }

    /**
     * No duplicate check here, so adding one listener twice makes it run twice per event; remove
     * takes out one occurrence.
     */
    public void addBatteryTimeListener(CodeListener listener) {
        this.batteryTimeListeners.add(listener);
    }

    public void setVoltageListener(LevelListener listener) {
        this.externalVoltageListener = listener;
    }

    public void setFirmwareListener(NameTimeListener listener) {
        this.firmwareCallback = listener;
    }

    /**
     * Same as battery listeners: duplicates are allowed.
     */
    public void addRunningTimeListener(CountListener listener) {
        this.runningTimeListeners.add(listener);
    }

    public void setInspectionData(PairListener listener) {
        LogHelper.error("BGManager", "BleManager.setiInspectionData(iInspectionData = [" + listener + "])");
        this.inspectionListener = listener;
    }

    public void setCompletionListener(DoneListener listener) {
        this.completionListener = listener;
    }

    /**
     * Connects with user id 0.
     */
    public void connect(String address) {
        connectDevice(address, 0);
    }

    /**
     * userId and firstVoltageCheck are set before the early returns. Nothing else happens unless
     * initBle has created bleDevice; then the session is reset with fresh state, empty event log,
     * INIT, zeroed voltage counters and a new algorithm, and the connect is posted to the main
     * handler.
     */
    public void connectDevice(final String address, int userID) {
        LogHelper.error("BGManager", "BleManager.bleConnect(address = [" + address + "], userID = [" + userID + "] )");
        this.userId = userID;
        if (this.availability == -1) {
            return;
        }
        if (address.length() == 0) {
            return;
        }
        this.firstVoltageCheck = true;
        if (this.bleDevice != null) {
            stopCrazyScan();
            this.connectionState = new GlobalState(this.context);
            this.eventList.clear();
            if (this.reconnectTimer != null) {
                this.reconnectTimer.cancel();
            }
            this.dataState = DataState.DATASTATE_INIT;
            this.overThresholdCount = 0;
            this.voltageCheckCount = 0;
            System.out.println("BloodGlucoseAlgorithm>>>重置");
            this.algorithm = GlucoseCalculator.createCalculator();
            this.connectionState.address = address;
            this.connectionState.isConnect = true;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BloodGlucoseManager.this.bleDevice.connect(address);
                }
            });
        }
    }

    /**
     * Runs on the calling thread. Progress goes to inspectional as onPair(1, 1) when there are no
     * records, onPair(0, total) per record, and onPair(total, total) at the end. A fresh algorithm
     * gets all references first, each divided by 10 (e.g. 56 becomes 5.6), then every stored
     * current divided by 100 in stored order.
     */
    public void recalculateLocalRecords(String sensorId, PairListener inspectional, boolean autoCorrectRecovery) {
        long startTime = System.currentTimeMillis();
        List<BgReference> validRefAssistants = ReferenceRecordHelper.findBySensorIdOrdered(this.context, sensorId);
        List<BgRecord> glucoseRecords = AssistantRecordHelper.findSensorRecords(this.context, sensorId);
        if (glucoseRecords == null || glucoseRecords.isEmpty()) {
            if (inspectional != null) {
                inspectional.onPair(1, 1);
            }
            return;
        }

        int validRefCount = 0;
        CGMalgorithm newAlgorithm = GlucoseCalculator.createCalculator();
        if (validRefAssistants != null) {
            for (BgReference e : validRefAssistants) {
                newAlgorithm.addRef(e.getReference() / 10.0, e.getTimestamp());
                Log.e("BGManager", e.toString());
                validRefCount++;
            }
        }

        // Broadcasts with witch 0 before and witch 1 after the recalculation mark its start and
        // end for local receivers of that action.
        Intent beginIntent = new Intent("RealTimeUploadService");
        beginIntent.putExtra("witch", 0);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(beginIntent);

        long now = LogRecordHelper.getLatestType6Time(this.context, sensorId);
        for (BgRecord glu : glucoseRecords) {
            LogHelper.info("遍历", "" + glu.getSerialNum());
            java.util.Date p6 = new java.util.Date(glu.getTimestamp());
            // A timestamp outside this range is rebuilt from the latest type-6 log time plus 3
            // minutes per serial number. Example: serial 20 adds 3,600,000 ms.
            if (p6.getTime() < 1325350861000L || p6.getTime() > 4102419661000L) {
                LogHelper.info("BGManager", "时间不科学，重新校准时间");
                glu.setTimestamp(now + ((long) glu.getSerialNum() * 3 * 60 * 1000));
                p6.setTime(glu.getTimestamp());
                glu.setTime(DateFormats.dateTimeFormat.format(p6));
            }
            LogHelper.info("BGManager", "电流加入算法->序号：" + glu.getSerialNum() + "，电流值：" + glu.getCurrent() + "，时间戳：" + p6.getTime());
            BloodGlucose obj = newAlgorithm.calcBloodGlucose(glu.getCurrent() / 100.0f, p6.getTime());
            // A record whose stored values differ from the new result is updated and its status
            // set to 0.
            if (glu.getGlucose() != obj.getBG() ||
                    glu.getRawGlucose() != obj.getBGO()) {
                LogHelper.info("BGManager", "数据更新");
                glu.setGlucose((float) obj.getBG());
                glu.setRawGlucose((float) obj.getBGO());
                glu.setStatus(0);
            }
            if (inspectional != null) {
                inspectional.onPair(0, glucoseRecords.size());
            }
            // With autoCorrectRecovery every record gets status 0, changed or not.
            if (autoCorrectRecovery) {
                glu.setStatus(0);
            }
        }

        // All records are written back in one call, and the sensor entry's reference count is
        // updated when the entry exists.
        AssistantRecordHelper.replaceRecords(this.context, glucoseRecords);
        SensorInfo oldLauncher = LauncherSensorHelper.findBySensorId(this.context, sensorId);
        if (oldLauncher != null) {
            oldLauncher.setReferenceNumber(validRefCount);
            LauncherSensorHelper.saveLauncherSensor(this.context, oldLauncher);
        }
        LogHelper.info("BGManager", "算法计算部分结束");
        Intent endIntent = new Intent("RealTimeUploadService");
        endIntent.putExtra("witch", 1);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(endIntent);
        // Only when the sensor is the connected one does the live algorithm switch to the
        // recalculated one, so later readings continue from the rebuilt history.
        if (getBleDevice().getDeviceKey().equals(sensorId)) {
            this.algorithm = newAlgorithm;
            getConnectionState().bgRecord = glucoseRecords.get(glucoseRecords.size() - 1);
            getConnectionState().referenceNumber = validRefCount;
        }
        Log.e("BGManager", "timeMillis:" + ((System.currentTimeMillis() - startTime) / 1000));
        if (inspectional != null) {
            inspectional.onPair(glucoseRecords.size(), glucoseRecords.size());
        }
    }

    public void setDevicePaused(boolean enabled) {
        this.bleDevice.setPaused(enabled);
    }

    /**
     * Returns at once when syncHistory sent a request or bleDevice is null. Otherwise the
     * calculator is rebuilt from stored data, the last reading and reference count are adopted,
     * dataState becomes NORMAL, and the last reading goes through glucoseListener for alarm checks
     * and fan-out. Then 20302 or 20303 is reported when isRequest, the elapsed timer starts,
     * battery time is requested, and voltage polling starts only after a fresh connect.
     */
    public void runInspection(boolean isRequest, PairListener inspectional, boolean isReference) {
        if (syncHistory()) {
            return;
        }
        GlucoseCalculator.CalcResult result = GlucoseCalculator.calculateBloodGlucose(
                this.context, getDeviceId(), getDeviceSerial(), this.bleDevice.getSyncTime(), inspectional, isReference);
        LogHelper.error("BGManager", "inspectionData 未检验前的算法对象" + this.algorithm);
        this.algorithm = result.calculator;
        LogHelper.error("BGManager", "inspectionData 检验后的算法对象" + this.algorithm);
        getConnectionState().bgRecord = result.lastReading;
        getConnectionState().referenceNumber = result.referenceCount;
        this.dataState = DataState.DATASTATE_NORMAL;
        this.glucoseListener.onRecord(result.lastReading);
        if (this.connectStateListener != null && isRequest) {
            this.connectStateListener.onProgress(this.bleDevice.isFault() ? 20303 : 20302);
        }
        startElapsedTimer();
        requestBatteryTime();
        if (this.firstVoltageCheck) {
            startVoltageTimer();
        }
    }

    /**
     * This threshold, 66053, is separate from the 66306 split used for limits requests.
     */
    public boolean isFirmwareSupported() {
        long version = this.bleDevice.getFirmwareVersionCode();
        LogHelper.info("BGManager", "获取的固件版本版本code：" + version);
        return version >= 66053;
    }

    public void removeConnectStateListener(ProgressListener listener) {
        // Remove methods drop the first matching entry; removing an absent listener has no effect.
        this.connectStateListeners.remove(listener);
    }

    public void removeGlucoseListener(RecordListener listener) {
        this.glucoseListeners.remove(listener);
    }

    public void removeBatteryTimeListener(CodeListener listener) {
        this.batteryTimeListeners.remove(listener);
    }

    public void removeRunningTimeListener(CountListener listener) {
        this.runningTimeListeners.remove(listener);
    }

    /**
     * Prepares a new session with isPaired true so the scan callback accepts the saved address,
     * and dataState INIT. The connection itself is retried from the scan callback once the device
     * is seen; if not seen within 180000 ms, code 10198 resets everything.
     */
    public void reconnect(String address, final int userID) {
        LogHelper.info("BGManager", "reconnection(),mNowAddress = [" + address + "], userID = ["
                + userID + "]]");
        addEvent(new ConnectLog(this.context.getString(R.string.triggerTheReconnection)));
        if (this.elapsedTimer != null) {
            this.elapsedTimer.cancel();
        }
        this.firstVoltageCheck = true;
        this.algorithm = GlucoseCalculator.createCalculator();
        this.connectionState = new GlobalState(this.context);
        this.connectionState.isPaired = true;
        this.connectionState.address = address;
        this.dataState = DataState.DATASTATE_INIT;
        if (this.reconnectionTimer != null) {
            this.reconnectionTimer.cancel();
        }
        this.reconnectionTimer = new Timer();
        this.reconnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BloodGlucoseManager.this.stopCrazyScan();
                BloodGlucoseManager.this.connectStateListener.onProgress(10198);
            }
        }, 180000);
        startCrazyScan();
    }

    /**
     * True only when the device's count differs from the stored one and is at least 10. Example:
     * stored 12 and device 15 gives true; device 8 gives false even if stored is 0.
     */
    public boolean needsReferenceSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        int local = prefs.getInt("Reference_Record_Number", 0);
        return !(getBleDevice().getLastAck() == local) &&
                getBleDevice().getLastAck() >= 10;
    }

    /**
     * Returns false when the sensor has no references. Leading non-positive rawGlucose values are
     * not an error; only a non-positive value after a positive one is. Example: [0, 0, 4.1, 5.0,
     * 0] triggers a recalculation, but [0, 0, 4.1, 5.0] does not.
     */
    public boolean recalculateIfAbnormal(String sensorId) {
        List<BgReference> references = ReferenceRecordHelper.findBySensorIdOrdered(this.context, sensorId);
        List<BgRecord> records = AssistantRecordHelper.findSensorRecords(this.context, sensorId);
        if (references == null || references.isEmpty()) {
            return false;
        }
        boolean beforeFirstPositive = true;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getRawGlucose() > 0.0f) {
                beforeFirstPositive = false;
            }
            if (!beforeFirstPositive && records.get(i).getRawGlucose() <= 0.0f) {
                LogHelper.error("BGManager", "数据异常，进行重算");
                // The recalculation runs on the calling thread, the executor thread when reached
                // from a batch, and reports progress to the inspection listener.
                recalculateLocalRecords(sensorId, this.inspectionListener, false);
                return true;
            }
        }
        return false;
    }

    public int initBle() {
        // Returns -1 below API 18, -2 without the BLE feature, -3 when there is no adapter or it
        // is off and enable fails, and 1 on success.
        if (Build.VERSION.SDK_INT < 18) {
            System.out.println("系统版本不支持");
            return -1;
        }
        if (!this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            System.out.println("硬件不支持");
            return -2;
        }
        this.adapter = ((BluetoothManager) this.context.getSystemService("bluetooth")).getAdapter();
        if (this.adapter == null || !this.adapter.isEnabled()) {
            System.out.println("蓝牙未开");
            // enable() only starts turning the radio on, so a true result does not mean it is
            // already on.
            if (this.adapter != null && this.adapter.enable()) {
                System.out.println("自动打开蓝牙成功");
            } else {
                return -3;
            }
        }
        // The client is created once; callbacks are wired again on every call.
        if (this.bleDevice == null) {
            this.bleDevice = new BluetoothClient(this.context, this.mainHandler);
        }
        setupCallbacks();
        return 1;
    }

    public String currentTimeString() {
        java.util.Date now = new java.util.Date(System.currentTimeMillis());
        return DateFormats.dateTimeFormat.format(now);
    }

    public void disconnect() {
        resetState();
        LogHelper.info("BGManager", "主动断开连接");
    }

    /**
     * Active means connecting or paired in the current state object.
     */
    public boolean isActive() {
        return this.connectionState != null && (this.connectionState.isConnect || this.connectionState.isPaired);
    }

    /**
     * Stops the timed scan and scanning itself; the reconnection deadline timer is left running.
     */
    public void cancelReconnect() {
        if (this.scanStopTimer != null) {
            this.scanStopTimer.cancel();
        }
        stopCrazyScan();
        this.scanPhase = 0;
    }

    /**
     * Returns true when a request was sent or there is no device, meaning the caller should wait
     * for data. It returns false when nothing is missing or when INIT defers to recovery.
     */
    public boolean syncHistory() {
        if (this.bleDevice == null) {
            return true;
        }
        long syncTime = LogRecordHelper.getLatestType4Time(this.context, getDeviceSerial());
        // A missing or earlier log becomes Long.MAX_VALUE; adding 600000 to it wraps to a negative
        // number, so that case never meets the 10 minute test below.
        if (syncTime < 1262275200000L) {
            syncTime = Long.MAX_VALUE;
        }
        // In INIT, with working state 20201 or a type-4 log under 10 minutes old, fetching is
        // deferred to scheduleRecovery.
        if (this.dataState == DataState.DATASTATE_INIT && (
                this.connectionState.deviceWorkingState == 20201 ||
                syncTime + 10 * 60 * 1000 > System.currentTimeMillis())) {
            scheduleRecovery("补全1");
            return false;
        }
        List<BgRecord> glucoseRecords = SensorRecords.getSensorRecords(
                "" + getDeviceId(), "" + getDeviceSerial(), this.context);
        String logMsg;
        // With no stored records, fetching starts at serial 1 with -1 as the second argument.
        if (SensorRecords.countRecords(getDeviceId(), "" + getDeviceSerial(), this.context) <= 0) {
            this.bleDevice.requestCurrentData(1, -1);
            logMsg = "getBGHistoryData: >>>>>>>2";
        } else {
            ArrayList<ArrayList<Integer>> lastList = SensorRecords.getSerialGroups(
                    getDeviceId(), "" + getDeviceSerial(), this.context);
            // An empty group list means no gaps are known among stored serials.
            if (lastList == null || lastList.isEmpty()) {
                SensorInfo oldLauncher = LauncherSensorHelper.findBySensorId(this.context, getDeviceSerial());
                // With no gaps, the highest known index is the device's record index or the stored
                // launcher state, whichever is larger. If it is ahead of the stored count,
                // fetching resumes after the latest record only when its serial equals the
                // count; otherwise it starts again from 1. Example: count 50, latest serial 50,
                // index 60 gives a request starting at 51.
                int sn = getBleDevice().getRecordIndex();
                if (oldLauncher != null && sn < oldLauncher.getState()) {
                    sn = oldLauncher.getState();
                }
                if (sn > glucoseRecords.size()) {
                    BgRecord latestRecord = AssistantRecordHelper.findLatestRecord(
                            this.context, getDeviceSerial());
                    if (latestRecord == null || latestRecord.getSerialNum() != glucoseRecords.size()) {
                        this.bleDevice.requestCurrentData(1, -1);
                        logMsg = "getBGHistoryData: >>>>>>>4";
                    } else {
                        this.bleDevice.requestCurrentData(latestRecord.getSerialNum() + 1, -1);
                        scheduleRecovery("补全2");
                        logMsg = "getBGHistoryData: >>>>>>>3";
                    }
                } else {
                    // The highest index is not ahead of the stored count, so nothing is requested.
                    return false;
                }
            } else {
                // With gaps, only the first group is fetched: a single-element group asks for that
                // serial alone, otherwise its first two values are the range.
                if (lastList.get(0).size() == 1) {
                    this.bleDevice.requestCurrentData(lastList.get(0).get(0), lastList.get(0).get(0));
                } else {
                    this.bleDevice.requestCurrentData(
                            lastList.get(0).get(0), lastList.get(0).get(1));
                }
                logMsg = "getBGHistoryData: >>>>>>>5";
            }
        }
        Log.d("BGManager", logMsg);
        return true;
    }

    /**
     * Returns an empty string when availability is -1; otherwise bleDevice must already exist.
     */
    public String getDeviceId() {
        if (this.availability == -1) {
            return "";
        }
        return this.bleDevice.getDeviceName();
    }

    public String getDeviceSerial() {
        if (this.availability == -1) {
            return "";
        }
        if (this.bleDevice != null) {
            return this.bleDevice.getDeviceKey();
        }
        return "";
    }

    public long getSyncTime() {
        if (this.availability == -1) {
            return -1L;
        }
        return this.bleDevice.getSyncTime();
    }

    /*package-private*/ int getUserId() {
        return this.userId;
    }

    /**
     * Returns the live list, so later events show up in it.
     */
    public ArrayList<ConnectLog> getEvents() {
        return this.eventList;
    }

    public GlobalState getConnectionState() {
        return this.connectionState;
    }

    public String getStoredFirmwareVersion() {
        SharedPreferences prefs = this.context.getSharedPreferences("BGManager", 0);
        return prefs.getString("firmwareVersion", "unknown");
    }

    /**
     * Elapsed time starts as now minus the first stored record time, then grows by 1000 every
     * second and is split into parts. Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds.
     * Listeners are not told while the working state is 20101.
     */
    public void startElapsedTimer() {
        if (this.elapsedTimer != null) {
            this.elapsedTimer.cancel();
        }
        // The lock covers only the initial computation, not the timer ticks.
        synchronized (this) {
            long firstMs = SensorRecords.getFirstRecordTime(this.context,
                    "" + getDeviceSerial(), getDeviceId());
            long nowMs = System.currentTimeMillis();
            this.connectionState.elapsedTime = nowMs - firstMs;
        }
        this.elapsedTimer = new Timer();
        this.elapsedTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // An elapsed time of -1 cancels the timer, though the current tick still adds 1000
                // and may report.
                if (BloodGlucoseManager.this.connectionState.elapsedTime == -1) {
                    BloodGlucoseManager.this.elapsedTimer.cancel();
                }
                BloodGlucoseManager.this.connectionState.elapsedTime += 1000;
                long second = ((BloodGlucoseManager.this.connectionState.elapsedTime / 1000) % 60);
                long minute = ((BloodGlucoseManager.this.connectionState.elapsedTime / 60000) % 60);
                long hour = (BloodGlucoseManager.this.connectionState.elapsedTime / 3600000);
                if (BloodGlucoseManager.this.elapsedTimeListener != null &&
                        BloodGlucoseManager.this.connectionState.deviceWorkingState != 20101) {
                    BloodGlucoseManager.this.elapsedTimeListener.onTimeRange(
                            BloodGlucoseManager.this.connectionState.elapsedTime,
                            second, minute, hour);
                }
            }
        }, 0, 1000);
    }

    public void syncDeviceTime() {
        // Time sync is sent only while the client reports a live connection.
        if (this.bleDevice != null && this.bleDevice.isConnected()) {
            this.bleDevice.syncTime();
        }
    }

    public BluetoothClient getBleDevice() {
        return this.bleDevice;
    }

}
