/*
 * Lists the signed-in user's stored sensors in an expandable list grouped by launcher id, and
 * drives connecting to a launcher's device. refreshList rebuilds groupList and groupMap from
 * storage, then rebuilds the adapter on the UI thread and ends any running measurement. It ends it
 * by dismissing the shared dialog and clearing the pairing and completion listeners. A scan,
 * started from the scan button or a group click, leads to connectDevice and then showMeasurement,
 * which installs those listeners and shows progress. onProgress then routes selected codes to
 * showStateWarning, openDetails or checkTimeCalibration.
 */
package com.zendaza.utang.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.telvitia.sdk.ble.core.listener.DoneListener;
import com.telvitia.sdk.ble.core.listener.LevelListener;
import com.telvitia.sdk.ble.core.listener.NameTimeListener;
import com.telvitia.sdk.ble.core.listener.PairListener;
import com.telvitia.sdk.ble.core.listener.ProgressListener;
import com.telvitia.sdk.ble.core.listener.StartedListener;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.activity.BGDetailsActivity;
import com.zendaza.utang.activity.InstructionsActivity;
import com.zendaza.utang.activity.TimeCalibrationRemindActivity;
import com.zendaza.utang.activity.UpgradePromptDialogActivity;
import com.zendaza.utang.adapter.ExpandableLogAdapter;
import com.zendaza.utang.chart.ActivityDialogHandler;
import com.zendaza.utang.chart.BluetoothScanner;
import com.zendaza.utang.chart.BluetoothScanner.DeviceFoundListener;
import com.zendaza.utang.model.NameValueRecord;
import com.zendaza.utang.util.AlertNotifier;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.xuetang.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Main screen listing the user's launchers as groups, with their sensors as children. It also
 * receives progress, start and name/time callbacks from the shared BloodGlucoseManager.
 */
public class MainLeftFragment extends BaseFragment
        implements View.OnClickListener, StartedListener, ProgressListener, NameTimeListener, DeviceFoundListener {

    private Button scanButton;
    /**
     * dataCount, maxProgress and maxState belong to one measurement session, and showMeasurement
     * resets all three.
     */
    private int dataCount;
    private int maxProgress;
    private int maxState;
    private View rootView;
    /**
     * Set only by openDetails, to the sensor it opens.
     */
    private SensorInfo selectedData;
    private ExpandableListView expandableList;
    private ExpandableLogAdapter adapter;
    /**
     * groupList holds one row map per launcher, in the order launchers are first seen. groupMap
     * maps each launcher id to its list of child maps. refreshList clears and refills both and
     * passes them to ExpandableLogAdapter.
     */
    private ArrayList<HashMap<String, Object>> groupList = new ArrayList<>();
    private HashMap<String, ArrayList<HashMap<String, Object>>> groupMap = new HashMap<>();
    private LinearLayout emptyLayout;
    /**
     * Gets entries only from the voltage listener set in onResume.
     */
    private ArrayList<String> logList = new ArrayList<>();
    public static MainLeftFragment newInstance() {
        Bundle bundle = new Bundle();
        MainLeftFragment fragment = new MainLeftFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initViews() {
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_none);
        rootView.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InstructionsActivity.start(getHostActivity());
            }
        });
        expandableList = (ExpandableListView) rootView.findViewById(R.id.elv_main);
        scanButton = (Button) rootView.findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(this);
        refreshList();
    }

    /**
     * The fragment registers itself for three manager callbacks. This runs after initViews because
     * the callbacks lead to refreshList, which needs the views found there.
     */
    private void registerListeners() {
        getAppContext().getBleManager().addConnectStateListener(this);
        getAppContext().getBleManager().addDisconnectListener(this);
        getAppContext().getBleManager().setFirmwareListener(this);
    }

    private void refreshList() {
        groupMap.clear();
        groupList.clear();
        // Sensors are looked up by the stored user id. A null or empty result shows the empty
        // layout, and the adapter is still rebuilt below from the empty collections.
        List<SensorInfo> datas = LauncherSensorHelper.findByUid(getAppContext(), getAppContext().getUserStore().getUid());
        if (datas == null || datas.size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            // The Realm instance is used only for name lookups and is closed after the loop. When
            // a NameValueRecord matches the sensor id, its name is copied into the sensor's note
            // before the sensor goes into its child map.
            io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
            for (int i = 0; i < datas.size(); i++) {
                NameValueRecord nameValue = (NameValueRecord) realm.where(NameValueRecord.class).equalTo("sensorID", datas.get(i).getSensorId()).findFirst();
                if (nameValue != null) {
                    datas.get(i).setNote(nameValue.getName());
                }
                HashMap<String, Object> sonMap = new HashMap<>();
                sonMap.put("DATA", datas.get(i));
                // Children are grouped by launcher id, and only the first sensor seen for a
                // launcher creates its group row. For example, sensors S1 and S2 on launcher L1
                // and S3 on L2 give groups L1 and L2, and L1's children are S1 and S2.
                ArrayList<HashMap<String, Object>> sonList = groupMap.get(datas.get(i).getLauncherId());
                if (sonList == null) {
                    sonList = new ArrayList<>();
                    groupMap.put(datas.get(i).getLauncherId(), sonList);
                    // Inside this block the local map hides the groupMap field. The puts below
                    // fill the group row, while the field keeps the mapping from launcher id to
                    // children.
                    HashMap<String, Object> groupMap = new HashMap<>();
                    groupMap.put("NAME", datas.get(i).getLauncherId());
                    final List<SensorInfo> launcherSensor = datas;
                    // index captures the position of the launcher's first sensor, so the click
                    // listener always uses that sensor's device address. In the example above,
                    // L2's listener reads position 2.
                    final int index = i;
                    // The group row gets the whole sensor list, not only this launcher's sensors.
                    groupMap.put("DATA", datas);
                    boolean isConnect = getAppContext().getBleManager().isActive();
                    String connectedAddress = getAppContext().getBleManager().getConnectionState().address;
                    boolean isCurrentDevice = connectedAddress.equals(launcherSensor.get(i).getDeviceAddress());
                    // ISCON is true only when the manager is active and its connected address
                    // equals this launcher's device address.
                    groupMap.put("ISCON", isConnect && isCurrentDevice);
                    // When a connection is active, the user confirms first and only the OK
                    // button acts; Cancel does nothing. Without a connection the same
                    // action runs directly, which always scans for this launcher's address.
                    groupMap.put("OnClickListener", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getAppContext().getBleManager().isActive()) {
                                DialogHelper.showConfirmDialog(getHostActivity(), "",
                                        getHostActivity().getString(R.string.disconnect_warning), new DialogHelper.ConfirmDialogListener() {
                                            @Override
                                            public void onNegative(DialogInterface dialog, int which) {

                                            }

                                            @Override
                                            public void onPositive(DialogInterface dialog, int which) {
                                                // The connection is checked again at confirmation
                                                // time, since it can change while the dialog is
                                                // open. A match disconnects and refreshes; otherwise
                                                // the launcher's address is scanned for.
                                                if (getAppContext().getBleManager().isActive()
                                                        && getAppContext().getBleManager().getConnectionState().address.equals(launcherSensor.get(index).getDeviceAddress())) {
                                                    getAppContext().getBleManager().disconnect();
                                                    refreshList();
                                                } else {
                                                    BluetoothScanner scanner = 
                                                    		new BluetoothScanner(getHostActivity(), new DeviceFoundListener() {
                                                            @Override
                                                            public void onDeviceFound(BluetoothDevice device, int rssi) {
                                                                // The user id goes through Integer.parseInt, so a
                                                                // non-numeric id throws NumberFormatException here.
                                                                getAppContext().getBleManager().connectDevice(device.getAddress(), Integer.parseInt(getAppContext().getUserStore().getUid()));
                                                                showMeasurement();
                                                            }
                                                        });
                                                    scanner.scanDevice(launcherSensor.get(index).getDeviceAddress());
                                                }
                                            }
                                        });
                                return;
                            }
                            if (getAppContext().getBleManager().isActive()
                                    && getAppContext().getBleManager().getConnectionState().address.equals(launcherSensor.get(index).getDeviceAddress())) {
                                getAppContext().getBleManager().disconnect();
                                refreshList();
                            } else {
                                BluetoothScanner scanner = new BluetoothScanner(getHostActivity(), new DeviceFoundListener() {
                                    @Override
                                    public void onDeviceFound(BluetoothDevice device, int rssi) {
                                        getAppContext().getBleManager().connectDevice(device.getAddress(), Integer.parseInt(getAppContext().getUserStore().getUid()));
                                        showMeasurement();
                                    }
                                });
                                scanner.scanDevice(launcherSensor.get(index).getDeviceAddress());
                            }
                        }
                    });
                    groupList.add(groupMap);
                }
                // Child rows get a listener that does nothing when clicked.
                sonMap.put("OnClickListener", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                sonList.add(sonMap);
            }
            realm.close();
        }
        // runOnUiThread runs this at once when already on the UI thread and posts it otherwise.
        // The first group is expanded when there is at least one group. Dismissing the shared
        // dialog and clearing the completion and pairing listeners ends a session started by
        // showMeasurement.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ExpandableLogAdapter(getHostActivity(), groupList, groupMap);
                expandableList.setAdapter(adapter);
                if (adapter.getGroupCount() > 0) expandableList.expandGroup(0);
                ActivityDialogHandler.getInstance(getAppContext()).dismissDialog();
                getAppContext().getBleManager().setCompletionListener(null);
                getAppContext().getBleManager().setInspectionData(null);
            }
        });
    }

    /**
     * When the app reports that time is calibrated, the device time is synced directly. Otherwise
     * the reminder activity is opened on the UI thread.
     */
    private void checkTimeCalibration() {
        if (getAppContext().isTimeCalibrated()) {
            getAppContext().getBleManager().syncDeviceTime();
        } else {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getHostActivity(), TimeCalibrationRemindActivity.class);
                    getHostActivity().startActivity(intent);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_main_left, container, false);
        rootView = v;
        // initViews already calls refreshList, so the list is filled before the listeners are
        // registered.
        initViews();
        registerListeners();
        return v;
    }

    public void handleState20102() {

    }

    public void handleState20101() {

    }

    public void handleState20201() {

    }

    @Override
    public void onStarted() {
        // The refresh is posted through runOnUiThread, so it touches the views on the UI thread
        // whichever thread delivers the callback.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    @Override
    public void onProgress(int progress) {
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Codes in the first group, and any code not listed, have no effect. 20301 shows
                // the state warning, 20302 and 20303 open the details screen, and 30801 runs the
                // time calibration check.
                switch (progress) {
                    case 1102:
                    case 10101:
                    case 10198:
                    case 10502:
                    case 20202:
                        break;
                    case 20101:
                        handleState20101();
                        break;
                    case 20102:
                        handleState20102();
                        return;
                    case 20201:
                        handleState20201();
                        return;
                    case 20301:
                        showStateWarning();
                        return;
                    case 20302:
                    case 20303:
                        openDetails();
                        return;
                    case 30801:
                        checkTimeCalibration();
                        return;
                    default:
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan: {
                // With an active connection the user confirms first. OK starts a general scan with
                // this fragment as the listener and then refreshes the list; Cancel does nothing.
                // Without a connection the scan starts directly. A device the scan finds arrives
                // in onDeviceFound.
                if (getAppContext().getBleManager().isActive()) {
                    DialogHelper.showConfirmDialog(getHostActivity(), "",
                            getHostActivity().getString(R.string.disconnect_warning), new DialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onNegative(DialogInterface dialog, int which) {

                                }

                                @Override
                                public void onPositive(DialogInterface dialog, int which) {
                                    BluetoothScanner scanner = new BluetoothScanner(getHostActivity(), MainLeftFragment.this);
                                    scanner.startScan();
                                    refreshList();
                                }
                            });
                } else {
                    BluetoothScanner scanner = new BluetoothScanner(getHostActivity(), MainLeftFragment.this);
                    scanner.startScan();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list from storage and replaces the voltage listener. The new
        // listener appends a time-stamped line to logList for every level reading, using the
        // TimerTask only as a Runnable.
        refreshList();
        getAppContext().getBleManager().setVoltageListener(new LevelListener() {
            @Override
            public void onLevel(final int level) {
                getHostActivity().runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
                        String date = fmt.format(new Date(System.currentTimeMillis()));
                        logList.add(date + ":获得电压>>" + level);
                    }
                });
            }
        });
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        Log.e(getClassName(), "MainLeftFragment.onDeviceFound(device = [" + device + "], rssi = [" + rssi + "])");
        AlertNotifier.lastAlertTime = 0;
        // Connects with the user id parsed as an int, then opens the measurement dialog and
        // installs its listeners.
        getAppContext().getBleManager().connectDevice(device.getAddress(), Integer.parseInt(getAppContext().getUserStore().getUid()));
        showMeasurement();
    }

    @Override
    public void onNameTime(String version, long versionCode) {
        // A reported version code below 0x00010304 opens the upgrade prompt. An equal or higher
        // code does nothing.
        if (versionCode < 0x00010304) {
            UpgradePromptDialogActivity.launch(getHostActivity(), getString(R.string.your_device_needs_to_be_upgraded));
        }
    }

    /**
     * Resets the session counters and installs the pairing and completion listeners that
     * refreshList later clears.
     */
    public void showMeasurement() {
        AlertNotifier.lastAlertTime = 0;
        dataCount = 0;
        maxProgress = 0;
        maxState = 0;
        final ActivityDialogHandler dialogHandler = ActivityDialogHandler.getInstance(getAppContext());
        getAppContext().getBleManager().setInspectionData(new PairListener() {
            @Override
            public void onPair(final int state, final int progress) {
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // State 1 opens the progress bar dialog. Only the highest progress and
                        // state seen so far are shown, so a progress of 40 followed by 30 keeps
                        // the bar at 40.
                        if (state == 1) {
                            dialogHandler.showProgressBarDialog(getHostActivity().getString(R.string.about_to_finish));
                        }
                        maxProgress = progress > maxProgress ? progress : maxProgress;
                        maxState = state > maxState ? state : maxState;
                        dialogHandler.updateProgress(maxProgress, maxState);
                    }
                });
            }
        });
        getAppContext().getBleManager().setCompletionListener(new DoneListener() {
            @Override
            public void onDone() {
                // Each completion adds one to the count and rewrites the message as the acquired
                // text, the count and the data text. A third completion therefore shows 3.
                dataCount++;
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogHandler.updateMessage(getHostActivity().getString(R.string.acquired) + dataCount + getHostActivity().getString(R.string.data));
                    }
                });
            }
        });
        dialogHandler.showLoadingDialog(getHostActivity().getString(R.string.mainleftpagefragment_text1));
        // The back key disconnects and refreshes, and that refresh dismisses this dialog and
        // clears both session listeners.
        dialogHandler.setKeyListener(new ActivityDialogHandler.KeyEventListener() {
            @Override
            public void onKeyEvent(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    getAppContext().getBleManager().disconnect();
                    refreshList();
                }
            }
        });
    }

    public void showStateWarning() {
        // Nothing is shown while the manager's data state is normal. Otherwise a loading dialog
        // appears, and its back key disconnects and refreshes like the measurement dialog.
        if (getAppContext().getBleManager().dataState == BloodGlucoseManager.DataState.DATASTATE_NORMAL) {
            return;
        }
        final ActivityDialogHandler dialogHandler = ActivityDialogHandler.getInstance(getAppContext());
        dialogHandler.showLoadingDialog(getHostActivity().getString(R.string.mainleftpagefragment_text2));
        dialogHandler.setKeyListener(new ActivityDialogHandler.KeyEventListener() {
            @Override
            public void onKeyEvent(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    getAppContext().getBleManager().disconnect();
                    refreshList();
                }
            }
        });
    }

    /**
     * Refreshes first, then considers the first sensor returned by findLatestPerUid. The details
     * screen opens only when that sensor's id equals the manager's device serial. A null or empty
     * result, a null first entry or a different serial returns without opening anything.
     */
    public void openDetails() {
        refreshList();
        List<SensorInfo> datas = LauncherSensorHelper.findLatestPerUid(getAppContext());
        if (datas == null) return;
        if (datas.size() == 0) {
            return;
        }
        selectedData = datas.get(0);
        if (selectedData == null) {
            return;
        } else {
            if (!selectedData.getSensorId().equals(getAppContext().getBleManager().getDeviceSerial())) {
                return;
            }
        }
        Intent intent = new Intent(getHostActivity(), BGDetailsActivity.class);
        intent.putExtra("DATA", selectedData);
        getHostActivity().startActivity(intent);
    }
}
