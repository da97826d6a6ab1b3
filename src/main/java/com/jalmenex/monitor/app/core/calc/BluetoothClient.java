/*
 * Drives a Bluetooth LE monitoring device through one GATT service. It connects, finds a write
 * characteristic and a notify characteristic, sends command frames that begin with 0x0F and end in
 * an XOR checksum, and parses the 0x1F-headed replies that arrive as notifications. Each request
 * writes its frame, dispatches a "sent" state code and starts a TimeoutCounter whose firing
 * dispatches a retry code; the matching reply dispatches a code that resets that counter, and the
 * switch in dispatchState chains the next request (version, then binding, then logs or working
 * state). Three single-thread executors split the work: one reassembles and parses notifications,
 * one runs the state machine and one calls listeners, so the mutable fields are shared across
 * threads. Data mode reports to the separately set listeners, while firmware-upgrade mode streams
 * pendingData in 64-byte chunks and reports to the responder.
 */
package com.jalmenex.monitor.app.core.calc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telrezo.ble.data.storage.DateFormats;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.telvitia.sdk.ble.core.listener.CodeListener;
import com.telvitia.sdk.ble.core.listener.CountListener;
import com.telvitia.sdk.ble.core.listener.ItemListener;
import com.telvitia.sdk.ble.core.listener.LevelListener;
import com.telvitia.sdk.ble.core.listener.ListListener;
import com.telvitia.sdk.ble.core.listener.NameTimeListener;
import com.telvitia.sdk.ble.core.listener.NoOpCallback;
import com.telvitia.sdk.ble.core.listener.ProgressListener;
import com.telvitia.sdk.ble.core.listener.RecordsListener;
import com.telvitia.sdk.ble.core.listener.ResultListener;
import com.telvitia.sdk.ble.core.listener.SelectListener;
import com.telvitia.sdk.ble.core.listener.ValueListener;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.telvitia.state.BleStateMessages;
import com.telvitia.state.ByteXor;
import com.telvitia.state.LogHelper;
import com.telvitia.state.TimeoutCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instances are created only through the protected constructor, so a subclass or a class in this
 * package owns one. A session starts with connect(address); the set*Listener and setResponder
 * calls should come first, because most parse branches call their listener without a null check.
 */
public class BluetoothClient {
    /**
     * UUID of the only GATT service used; setupCharacteristics looks up both characteristics below
     * inside it and gives up when it is absent.
     */
    public static final UUID serviceUuid = UUID.fromString("c5e10001-7b2a-4d3e-9f10-2a6b8e0c4d51");
    /**
     * Characteristic that every command frame is written to, through sendBytes.
     */
    public static final UUID writeUuid = UUID.fromString("c5e10002-7b2a-4d3e-9f10-2a6b8e0c4d51");
    /**
     * Characteristic whose notifications carry the device's replies; onCharacteristicChanged only
     * buffers values whose UUID equals this one.
     */
    public static final UUID readUuid = UUID.fromString("c5e10003-7b2a-4d3e-9f10-2a6b8e0c4d51");
    private static final String LOG_TAG = "BTHClient";
    /**
     * Firmware chunk size in bytes. A 150-byte image is sent as chunks of 64, 64 and 22 bytes, at
     * offsets 0, 64 and 128.
     */
    private static final int PACKET_SIZE = 64;
    /**
     * Capacity of rxBuffer and lastPacket; notification bytes pile up in rxBuffer until
     * parsePacket consumes everything that has been gathered.
     */
    private static final int READ_BUFFER_SIZE = 1024;
    private BluetoothGatt bluetoothGatt;
    /**
     * Firmware image supplied by setPendingData; the 1202 branch and sendFirmwareChunk read its
     * length, so it has to be set before an upgrade reaches that point.
     */
    private byte[] pendingData;
    /**
     * Time of the last accepted reply; isDuplicatePacket treats an identical reply as a repeat
     * only within 3000 ms of it.
     */
    private long lastReceiveTime;
    /**
     * Set and cleared by parseStateFlags from the error and stop bits of a working-state reply;
     * read through isFault.
     */
    private boolean faultFlag;
    /**
     * Version text built as "major.minor.micro" from a 0xAB reply.
     */
    private String firmwareVersion;
    /**
     * Packed version, major*65536 + minor*256 + micro, so v1.3.4 gives 65536 + 768 + 4 = 66308;
     * parsePacket compares against that value to decide the current-data layout.
     */
    private long firmwareVersionCode;
    private GattCallback gattCallback;
    /**
     * Sorted copy of the last references passed to sendReferences; the 11203 retry sends this list
     * again.
     */
    private ArrayList<BgReference> pendingRecords;
    /**
     * Last "request sent" code (10101, 10301, 10401 and so on); the 10199 branch only retries when
     * it is still 10101, meaning the link dropped while connecting.
     */
    private int workingState;
    /** The write that an AE acknowledgement answers: 11201 (references) or 12201 (alarm limits); a request sent after it leaves it. */
    private volatile int pendingWrite;
    /**
     * Address stored by connectTo; retryConnect and the 10203 branch reconnect to it, so connectTo
     * has to have run before either can.
     */
    private String deviceAddress;
    private BluetoothDevice bluetoothDevice;
    private ProgressListener statusListener;
    private ValueListener stateListener;
    private SelectListener alarmListener;
    private RecordsListener monitorListener;
    private ItemListener logListener;
    private NameTimeListener firmwareVersionListener;
    private ListListener referencesListener;
    private LevelListener voltageListener;
    private ResultListener limitsListener;
    private CodeListener batteryListener;
    private CountListener runtimeListener;
    private NoOpCallback responder;
    /**
     * Sample numbers seen since the last connect; a repeated number is only logged, and the record
     * is still passed on.
     */
    HashMap<Integer, Boolean> receivedIndexes = new HashMap<Integer, Boolean>();
    /**
     * True after disconnect(true). While it is set, connectTo refuses to run and neither a lost
     * link nor a failed write dispatches 10199; only connect clears it.
     */
    private boolean disconnectedState = false;
    /**
     * While true, dispatchState resets every counter and drops each state code, and parsed current
     * records are not passed to the monitor listener.
     */
    private boolean paused = false;
    /**
     * gattService and the two characteristics are filled by setupCharacteristics and cleared by
     * disconnect; isConnected needs all three to be non-null.
     */
    private BluetoothGattService gattService = null;
    private BluetoothGattCharacteristic readCharacteristic = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Each request kind has its own counter: startTimer schedules the retry task and countTimeout
     * decides on each firing whether to give up; the constructor arguments differ from kind to
     * kind.
     */
    private TimeoutCounter mConnectTimer = new TimeoutCounter(10000L, 4);
    private TimeoutCounter timeSyncTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter bindTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter sensorTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter versionTimer = new TimeoutCounter(3000L, 4);
    private TimeoutCounter dataTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter logTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter monitorTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter dataSetTimer = new TimeoutCounter(5000L, 10);
    private TimeoutCounter retryTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter discoverTimer = new TimeoutCounter(5000L, 3);
    private TimeoutCounter referenceTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter voltageTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter runningTimeTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter batteryTimeTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter sendReferencesTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter readLimitsTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter sendLimitsTimer = new TimeoutCounter(3000L, 10);
    private TimeoutCounter firmwareTimer = new TimeoutCounter(2000L, 10);
    private TimeoutCounter upgradeStartTimer = new TimeoutCounter(5000L, 10);
    private TimeoutCounter packetTimer = new TimeoutCounter(2000L, 10);
    /**
     * One-based number of the firmware chunk to send next; 11402 advances it after each
     * acknowledgement.
     */
    private int packetIndex = 1;
    /**
     * Total firmware chunks, computed at 1202 as pendingData.length / 64 + 1, so a 150-byte image
     * gives 3.
     */
    private int packetCount = 1;
    /**
     * Reset to 1 when a transfer starts, raised by one on every 11403 timer firing, and passed to
     * the responder through onIndexChanged at 11406.
     */
    private int packetSeq = 1;
    /**
     * Every counter has to appear in this array, because disconnect, resetTimers and the paused
     * branch of dispatchState stop counters only by walking it.
     */
    private TimeoutCounter[] allTimers = {mConnectTimer, timeSyncTimer,
            bindTimer, sensorTimer, versionTimer, dataTimer, logTimer,
            monitorTimer, dataSetTimer, discoverTimer, batteryTimeTimer,
            referenceTimer, voltageTimer, runningTimeTimer, sendReferencesTimer,
            readLimitsTimer, sendLimitsTimer, retryTimer, firmwareTimer, upgradeStartTimer,
            packetTimer};
    /**
     * BINDING is set when the binding request goes out (10401) and COMPLEMENT_DATA when the
     * working-state request goes out (10501); 10705 only acts in BINDING, and 10199 gives up at
     * once in DATA mode while binding.
     */
    private ConnectStage connectStage = ConnectStage.BINDING;
    /**
     * DATA sends progress and results to the individual listeners; FIRMWARE_UPGRADE sends them to
     * the responder and changes how 1202, 10202 and the give-up codes are handled.
     */
    private WorkMode workMode = WorkMode.DATA;
    private int pendingCount = 0;
    /**
     * Reconnect attempts made by retryConnect. It attempts while the count is 0 through 6, so
     * seven tries, and the eighth call reports 1101 and starts the count again at 0.
     */
    private int retryCount = 0;
    /**
     * Notification bytes are appended at rxOffset, and the offset goes back to 0 only when
     * parsePacket reports the whole gathered length as consumed; a return of 0 keeps the bytes
     * until more arrive.
     */
    private byte[] rxBuffer = new byte[READ_BUFFER_SIZE];
    /**
     * Copy of the last accepted reply and its length, compared by isDuplicatePacket.
     */
    private byte[] lastPacket = new byte[READ_BUFFER_SIZE];
    private long lastPacketLength = 0;
    private int rxOffset = 0;
    /**
     * Epoch milliseconds that current-sample times count from; set by a type 0x06 log record, or
     * read once from stored logs through initSyncTime; 0 means unknown.
     */
    private long syncTime = 0;
    private String deviceName = "";
    /**
     * Serial from the binding reply, -1 until one arrives; it is the suffix of getDeviceKey.
     */
    private long deviceSerial = -1;
    /**
     * When true, 10705 requests logs even though a sync time is already known.
     */
    private boolean skipSync = false;
    /**
     * Byte 4 of the last working-state reply, kept as a signed byte; readable through getLastAck.
     */
    private int lastAck = 0;
    /**
     * Sequence number from current-data replies on firmware 66308 and above; -1 on older firmware
     * and 0 after resetTimers; readable through getRecordIndex.
     */
    private int sequence = -1;
    /**
     * Upgrade phase: 0 until the first 1202, then 1. In phases 1 and 2 the responder is told only
     * about 1209 and 11406, and 10202 starts the upgrade instead of asking for the version.
     */
    private int firmwareStep = 0;
    private Context context;
    /**
     * Posts the delayed service discovery; the constructor takes it from the caller, so its looper
     * decides which thread runs discovery.
     */
    private final Handler handler;
    /**
     * Runs dispatchState's switch one code at a time, so state changes never overlap each other.
     */
    private ExecutorService commandExecutor;
    /**
     * Runs the parsing of notifications in arrival order, so only that thread appends to rxBuffer
     * and moves rxOffset.
     */
    private ExecutorService notifyExecutor;
    /**
     * Runs listener and responder calls in order, apart from the state machine and the parser.
     */
    private ExecutorService callbackExecutor;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Creates the three single-thread executors and takes the adapter from the system
     * BluetoothManager; no connection is made until connect is called.
     */
    protected BluetoothClient(Context ctx, Handler handler) {
        this.context = ctx;
        this.handler = handler;
        this.commandExecutor = Executors.newSingleThreadExecutor();
        this.notifyExecutor = Executors.newSingleThreadExecutor();
        this.callbackExecutor = Executors.newSingleThreadExecutor();

        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();

    }

    /**
     * Called when the link comes up. It waits 600 ms on the handler, dispatches 10201, and starts
     * discoverTimer, whose firing dispatches 10203 to reconnect or, once countTimeout is reached,
     * 10204 to give up. The null check matters because a disconnect in those 600 ms clears
     * bluetoothGatt.
     */
    private void discoverServicesDelayed() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dispatchState(10201);
                discoverTimer.startTimer(new TimerTask() {

                    @Override
                    public void run() {
                        dispatchState(10203);
                    }
                });
                if (bluetoothGatt != null) {
                    bluetoothGatt.discoverServices();
                }
            }
        }, 600);

    }

    /**
     * Sends the chunk numbered packetIndex from pendingData: the offset is (packetIndex - 1) * 64
     * and the size is 64 or whatever remains. With a 150-byte image and packetIndex 3, the offset
     * is 128 and the size 22. It does nothing once packetIndex passes packetCount, and it reports
     * the range to the responder before sending.
     */
    private void sendFirmwareChunk() {
        LogHelper.warn(LOG_TAG, packetIndex + "/" + packetCount);
        if (packetCount < packetIndex) return;

        responder.onRangeChanged(packetIndex, packetCount);
        int size;
        if (pendingData.length - (packetIndex - 1) * PACKET_SIZE > PACKET_SIZE) {
            size = PACKET_SIZE;
        } else {
            size = pendingData.length
                    - (packetIndex - 1) * PACKET_SIZE;
        }

        byte[] firmwareChunk = new byte[size];
        System.arraycopy(pendingData, (packetIndex - 1) * PACKET_SIZE, firmwareChunk, 0, size);
        sendFirmware(firmwareChunk, pendingData.length, packetCount, packetIndex);
    }

    /**
     * Loads syncTime from the stored log records under the device key only when it is still 0, and
     * reports whether a non-zero time is now known.
     */
    private boolean initSyncTime() {
        if (syncTime == 0) {
            syncTime = LogRecordHelper.getLatestType6Time(context, "" + getDeviceKey());
        }
        if (syncTime == 0) {
            return false;
        }

        LogHelper.warn(LOG_TAG, "初始化时间赋值：" + syncTime + DateFormats.dateTimeFormat.format(new Date(syncTime)));
        return true;
    }

    /**
     * Parses one reply from the start of the buffer and returns how many bytes it used: 0 means
     * wait for more bytes (fewer than 5, or a variable-length reply not yet complete), and
     * otherwise it returns length, which makes the caller drop everything gathered so far. The
     * caller uses the buffer itself, so a branch that hands data to another thread has to read
     * from it before returning.
     */
    private int parsePacket(final byte[] packet, final int length) {
        // Five bytes is the smallest amount that is examined; returning 0 leaves rxOffset where it
        // is so the next notification adds to these bytes.
        if (length < 5) {
            LogHelper.info(LOG_TAG, "");
            return 0;
        }

        // 包头不正确
        if (packet[0] != 0x1f) {
            LogHelper.info(LOG_TAG, "");
            return length;
        }

        LogHelper.info(LOG_TAG, "transform 003");

        // 重复的消息包只回复空命令
        if (workMode == WorkMode.DATA && isDuplicatePacket(packet, length)) {
            LogHelper.error(LOG_TAG, "");
            sendEmptyCommand();
            return length;
        }
        // The copy is taken before dispatching, so the next call compares against this reply even
        // when a branch below returns early.
        System.arraycopy(packet, 0, lastPacket, 0, packet.length);
        lastReceiveTime = System.currentTimeMillis();
        lastPacketLength = length;

        // These opcodes are fixed-length 7-byte replies: header, opcode, four data bytes and the
        // checksum at index 6.
        if (packet[1] == (byte) 0xa0 || packet[1] == (byte) 0xa1 || packet[1] == (byte) 0xa2 || packet[1] == (byte) 0xa4 || packet[1] == (byte) 0xa5 || packet[1] == (byte) 0xa7 || packet[1] == (byte) 0xa8 || packet[1] == (byte) 0xa9 || packet[1] == (byte) 0xaa || packet[1] == (byte) 0xad || packet[1] == (byte) 0xab || packet[1] == (byte) 0xae || packet[1] == (byte) 0xac || packet[1] == (byte) 0xb1 || packet[1] == (byte) 0xb2 || packet[1] == (byte) 0x5a || packet[1] == (byte) 0x55 || packet[1] == (byte) 0x5e) {

            LogHelper.info("包长固定的指令", "包长固定的指令");

            // checksum(packet, 6) XORs bytes 0 to 5; a mismatch drops the buffer without an
            // acknowledgement.
            if (checksum(packet, 6) != packet[6]) {
                LogHelper.error(LOG_TAG, "");
                return length;
            }
            // Time-sync acknowledgement; 10302 resets timeSyncTimer and goes on to requestLogs.
            if (packet[1] == (byte) 0xa0) {
                dispatchState(10302);
                return length;
            }
            // The same opcode acknowledges both sendReferences and sendLimits, so pendingWrite,
            // set just before each write, decides whether 11202 or 12202 is dispatched.
            if (packet[1] == (byte) 0xae) {
                int code;
                if (pendingWrite == 11201) {
                    code = 11202;
                } else if (pendingWrite == 12201) {
                    code = 12202;
                } else {
                    LogHelper.error("", "未知的确认信息");
                    return length;
                }
                dispatchState(code);
                return length;
            }
            /* 序列号应答 */
            if (packet[1] == (byte) 0xa1) {
                int code;
                // Byte 2 selects the outcome. For 0xAA the serial is little-endian in bytes 3 to
                // 5, so 01 02 03 gives 3*65536 + 2*256 + 1 = 197121, and 10402 leads on to 10705.
                // 0x55 dispatches 10406, which has no case and reaches the default branch. Any
                // other value is ignored.
                if (packet[2] == (byte) 0xaa) {
                    this.deviceSerial = toUnsigned(packet[5]) * 256 * 256 + toUnsigned(packet[4]) * 256 + toUnsigned(packet[3]);
                    code = 10402;
                } else if (packet[2] == (byte) 0x55) {
                    code = 10406;
                } else {
                    return length;
                }
                dispatchState(code);
                return length;
            }
            /* 固件版本应答 */
            if (packet[1] == (byte) 0xab) {
                // Bytes 2, 3 and 4 hold micro, minor and major, so 04 03 01 gives "1.3.4" and the
                // code 66308; the empty command acknowledges the reply.
                dispatchState(10802);
                final int micro = toUnsigned(packet[2]);
                final int minor = toUnsigned(packet[3]);
                final int major = toUnsigned(packet[4]);
                //主.次.微版本号
                LogHelper.info(LOG_TAG, "获得固件版本:v" + major + "." + minor + "." + micro);
                firmwareVersion = "" + major
                        + "." + minor
                        + "." + micro;
                firmwareVersionCode = major * 256 * 256
                        + minor * 256
                        + micro;

                sendEmptyCommand();

                // The listener is chosen when the task runs, by the workMode at that moment; a
                // mode that is neither value reports to nobody.
                callbackExecutor.execute(new Runnable() {


                    @Override
                    public void run() {
                        if (workMode == WorkMode.DATA) {
                            firmwareVersionListener.onNameTime(firmwareVersion, firmwareVersionCode);
                        } else if (workMode == WorkMode.FIRMWARE_UPGRADE) {
                            getResponder().onNameTime(firmwareVersion, firmwareVersionCode);
                        }
                    }
                });

                return length;
            }
            /* 设备状态应答 */
            if (packet[1] == (byte) 0xa9) {
                dispatchState(10502);
                sendEmptyCommand();
                final byte[] copy = new byte[length];
                System.arraycopy(packet, 0, copy, 0, length);
                lastAck = packet[4];
                LogHelper.info(LOG_TAG, "" + lastAck);
                sendEmptyCommand();
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        parseStateFlags(copy);
                    }
                });
                return length;
            }
            // Little-endian 16-bit level, so 0x10 0x27 gives 16 + 39*256 = 10000. This branch and
            // the two below have no return, so the remaining opcode checks are skipped by
            // comparison and the method ends with return length.
            if (packet[1] == (byte) 0xa5) {
                dispatchState(11002);
                final int value = toUnsigned(packet[2]) + toUnsigned(packet[3]) * 256;
                LogHelper.info(LOG_TAG, "" + value + "");

                sendEmptyCommand();
                callbackExecutor.execute(new Runnable() {


                    @Override
                    public void run() {
                        voltageListener.onLevel(value);
                    }
                });
            }
            // 解析设备运行时间
            if (packet[1] == (byte) 0xb1) {
                final int runtime = toUnsigned(packet[2])
                        + toUnsigned(packet[3]) * 256
                        + toUnsigned(packet[4]) * 256 * 256
                        + toUnsigned(packet[5]) * 256 * 256 * 256;
                LogHelper.info(LOG_TAG, "设备运行时间：" + runtime + "");
                callbackExecutor.execute(new Runnable() {


                    @Override
                    public void run() {
                        runtimeListener.onCount(runtime);
                    }
                });

                sendEmptyCommand();
                dispatchState(11102);
            }
            // 解析设备电池运行时间
            if (packet[1] == (byte) 0xB2) {
                final int battery = toUnsigned(packet[2])
                        + toUnsigned(packet[3]) * 256
                        + toUnsigned(packet[4]) * 256 * 256
                        + toUnsigned(packet[5]) * 256 * 256 * 256;
                LogHelper.info(LOG_TAG, "设备电池运行时间：" + battery + "");
                sendEmptyCommand();
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        batteryListener.onCode(battery);
                    }
                });
                dispatchState(14102);
            }

            // Bytes 2 to 5 are read unsigned into the four limits, in the same order that
            // sendLimits writes them; 13202 resets readLimitsTimer.
            if (packet[1] == (byte) 0xad) {
                final AppropriateLimits status = new AppropriateLimits();
                status.setSensorId(getDeviceKey());
                status.setSevereHypoglycemia(toUnsigned(packet[2]));
                status.setHypoglycemia(toUnsigned(packet[3]));
                status.setHyperglycemia(toUnsigned(packet[4]));
                status.setPostprandial2Hour(toUnsigned(packet[5]));

                dispatchState(13202);
                LogHelper.info(LOG_TAG, "" + status.toString());
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        limitsListener.onResult(status);
                    }
                });
                return length;
            }

            // Upgrade replies: 0x5A leads to 11302 and requestUpgradeStart, 0x55 to 1202, which
            // starts or restarts the chunk transfer, and 0x5E to 11402, which sends the next
            // chunk.
            if (packet[1] == (byte) 0x5A) {
                dispatchState(11302);
            }

            if (packet[1] == (byte) 0x55) {
                dispatchState(1202);
            }
            if (packet[1] == (byte) 0x5E) {
                dispatchState(11402);
            }
            LogHelper.info(LOG_TAG, "包长固定的指令");
        }

        /* 可变长度的电流数据 */
        if (packet[1] == (byte) 0xa6) {
            final int value = toUnsigned(packet[2]) + 4;
            LogHelper.info(LOG_TAG, "可变长度数据包length" + length + "nPackLen:" + value);
            if (length < value) {
                return 0;
            }
            if (checksum(packet, value - 1) != packet[value - 1]) {
                LogHelper.info(LOG_TAG, "全部收完了，校验不正确...");
                return length;
            }
            LogHelper.info(LOG_TAG, "");

            sendEmptyCommand();
            // offset moves every later field two bytes right when the firmware sends a sequence
            // number in bytes 3 and 4.
            int offset;
            // 固件 1.3.4 及以上在数据前带两字节序号
            if (firmwareVersionCode >= 66308L) {
                sequence = toUnsigned(packet[4]) * 256 + toUnsigned(packet[3]);
                offset = 2;
            } else {
                sequence = -1;
                offset = 0;
            }
            // The start and end sample numbers are little-endian; a start above the end yields no
            // records yet still acknowledges and dispatches 10702.
            int currentNumberStart = toUnsigned(packet[offset + 4]) * 256 + toUnsigned(packet[offset + 3]);
            int currentNumberEnd = toUnsigned(packet[offset + 6]) * 256 + toUnsigned(packet[offset + 5]);
            LogHelper.info(LOG_TAG, "" + sequence + "start:" + currentNumberStart + " end:" + currentNumberEnd);
            // The high byte of the last sample sits at offset + 8 + (end - start) * 2 and has to
            // lie before the checksum. With offset 0, start 10 and end 12 that index is 12, so the
            // length has to be at least 14.
            if (currentNumberEnd >= currentNumberStart
                    && offset + 8 + (currentNumberEnd - currentNumberStart) * 2 > value - 2) {
                LogHelper.info(LOG_TAG, "电流数据范围超出包长");
                return length;
            }
            final ArrayList<BgRecord> records = new ArrayList<BgRecord>();
            BgRecord bleRecord;
            // Each sample is two little-endian bytes from offset + 7 and is timed 180000 ms apart
            // from syncTime, so sample 20 is stamped syncTime + 3600000; with syncTime still 0 the
            // times count from the epoch.
            for (int i = currentNumberStart; i <= currentNumberEnd; i++) {
                final long recordTime = syncTime + 180 * 1000 * i;
                int dataOffset = (i - currentNumberStart) * 2;
                final int data = toUnsigned(packet[offset + 8 + dataOffset]) * 256 + toUnsigned(packet[offset + 7 + dataOffset]);
                bleRecord = new BgRecord();
                bleRecord.setSerialNum(i);
                bleRecord.setTime("" + recordTime);
                bleRecord.setTimestamp(recordTime);
                bleRecord.setCurrent(data);
                bleRecord.setSensorId(getDeviceKey());
                records.add(bleRecord);
                if (receivedIndexes.get(i) == null) {
                    receivedIndexes.put(i, true);
                } else {
                    Log.e("BTHClient", "" + i);
                }
            }
            callbackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // paused is read when the task runs, so records parsed before a pause and
                    // delivered after it are dropped.
                    if (!paused) {
                        monitorListener.onRecords(records);

                    }
                }
            });
            // 10702 resets dataSetTimer and starts retryTimer, whose firing leads to the 10705
            // decision.
            dispatchState(10702);
            return length;
        }

        /* 参比 */
        if (packet[1] == (byte) 0xc1) {

            // Same length rule as current data: byte 2 plus 4 bytes in total, with the checksum as
            // the last byte.
            int nPackLen = toUnsigned(packet[2]) + 4;
            LogHelper.info(LOG_TAG, "可变长度数据，参比length" + length + "nPackLen:" + nPackLen);

            if (length < nPackLen) {
                return 0;
            }

            if (checksum(packet, nPackLen - 1) != packet[nPackLen - 1]) {
                LogHelper.info(LOG_TAG, "全部收完了，校验不正确........");
                return length;
            }

            LogHelper.info(LOG_TAG, "");

            // 每条参比 5 字节：参比值 1 字节 + 时间 4 字节
            int count = packet[3];
            // Entries start at index 4, and with the checksum at nPackLen - 1, count entries need
            // count*5 + 4 <= nPackLen - 1; for count 2 that means nPackLen of at least 15.
            if (count * 5 + 4 > nPackLen - 1) {
                LogHelper.info(LOG_TAG, "参比条数超出包长");
                return length;
            }
            final ArrayList<BgReference> bleReferences = new ArrayList<BgReference>();

            for (int i = 0; i < count; i++) {
                BgReference bleReference = new BgReference();
                int index = i * 5;
                bleReference.setReference(toUnsigned(packet[index + 4]));
                // Each entry's time is four little-endian bytes of seconds after its reference
                // byte, multiplied by 1000 into epoch milliseconds.
                bleReference.setTimestamp((toUnsigned(packet[index + 8]) * 256 * 256 * 256
                        + toUnsigned(packet[index + 7]) * 256 * 256
                        + toUnsigned(packet[index + 6]) * 256
                        + toUnsigned(packet[index + 5])) * 1000L);
                bleReferences.add(bleReference);
                LogHelper.info(LOG_TAG, "" + bleReference.toString());
            }
            sendEmptyCommand();
            callbackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    referencesListener.onList(bleReferences);
                }
            });

            dispatchState(10902);
            return length;
        }
        // 下载记录命令
        if (packet[1] == 0x00
                || packet[1] == 0x01
                || packet[1] == 0x02
                || packet[1] == 0x03
                || packet[1] == 0x04
                || packet[1] == 0x05
                || packet[1] == 0x06
                || packet[1] == 0x07
                || packet[1] == 0x08
                || packet[1] == 0x09
                || packet[1] == 0x0F) {

            final int type = packet[1];
            final long log = (packet[4] & 0x000000ff)
                    | ((packet[5]) & 0x000000ff) << 8
                    | ((packet[6]) & 0x000000ff) << 16
                    | ((packet[7]) & 0x000000ff) << 24;

            final BgLog bgLog = new BgLog();
            // Opcode 0x0F carries a subtype in byte 2, combined as 15 + subtype*100, so subtype 2
            // gives 215, which getLogTypeName maps to the over-current entry.
            if (packet[1] == 0x0F) {
                bgLog.setType(type + (packet[2] & 0xff) * 100);
            } else {
                bgLog.setType(type);
            }
            bgLog.setTime(log + "");
            final long logTime = log * 1000;
            bgLog.setTimestamp(logTime);
            // A type 0x06 record resets syncTime, so current samples parsed after it are timed
            // from this event.
            if (packet[1] == 0x06) {
                syncTime = logTime;
                LogHelper.info("开始监测日志", DateFormats.dateTimeFormat.format(new Date(syncTime)));
            }

            sendEmptyCommand();

            dispatchState(10602);
            callbackExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    logListener.onItem(bgLog);
                }
            });
        }

        return length;
    }

    /**
     * Types 0 to 10 index the table directly, so 6 returns names[6]; the combined types 115 to 615
     * map to entries 11 to 16, so 315 returns names[13]; anything else returns an empty string.
     */
    protected static String getLogTypeName(int type) {
        String[] names = {"", "绑定成功日志",
                "时间同步日志", "传感器更换日志",
                "传感器初始化开始日志",
                "", "开始监测日志",
                "结束监测日志", "", "",
                "报警汇总日志", "血糖电流过小日志",
                "血糖电流过大日志", "发射器电量低日志",
                "传感器已到期限日志",
                "日志存储空间已满日志", "传输失败日志"};
        switch (type) {
            case 115:
                return names[11];
            case 215:
                return names[12];
            case 315:
                return names[13];
            case 415:
                return names[14];
            case 515:
                return names[15];
            case 615:
                return names[16];
            default:
                if (type >= 0 && type <= 10) {
                    return names[type];
                }
                return "";
        }
    }

    // 状态机：在命令线程上处理每个状态码
    private void dispatchState(final int newStateCode) {
        // Every call only queues a task, so a code dispatched from inside the switch runs after
        // the current one finishes and never recurses. The codes come in groups: xx01 is stored in
        // workingState when a request goes out, xx02 resets that request's counter when the reply
        // arrives, xx03 is the counter firing, which either retries or moves to xx04, and xx04
        // gives up.
        commandExecutor.execute(new Runnable() {

            @Override
            public void run() {
                LogHelper.info(LOG_TAG, "mode:" + workMode + ">>" + BleStateMessages.describeState(newStateCode));

                // A paused client keeps nothing running: each counter is reset and the code is
                // neither reported nor acted on.
                if (paused) {
                    for (TimeoutCounter t : allTimers) {
                        t.reset();
                    }
                    return;
                }

                // The code is forwarded to the listeners before the switch acts on it, including
                // codes that only reach the default branch.
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (workMode == WorkMode.DATA) {
                            statusListener.onProgress(newStateCode);

                        } else if (workMode == WorkMode.FIRMWARE_UPGRADE) {
                            // During phases 1 and 2 of an upgrade the responder hears only the
                            // final codes 1209 and 11406.
                            if (firmwareStep == 1 || firmwareStep == 2) {
                                if (newStateCode != 1209
                                        && newStateCode != 11406) {
                                    return;
                                }
                            }
                            getResponder().onProgress(newStateCode);
                        }
                    }
                });

                switch (newStateCode) {
                    case 0:
                    case 14:
                        return;
                    case 15:
                        sensorTimer.reset();
                        return;
                    // The sensor-check counter fired: it asks again until countTimeout is reached,
                    // then gives up through 18 and 10198.
                    case 17:
                        if (sensorTimer.countTimeout()) {
                            dispatchState(18);
                            return;
                        }
                        requestSensorCheck();
                        return;
                    case 18:
                        dispatchState(10198);
                        return;

                    /* 固件升级同步 */
                    case 1201:
                    case 1204:
                        return;
                    // The first 1202 (phase 0) does not send data: it drops the link without
                    // marking it closed, moves to phase 1, and a java.util.Timer reconnects after
                    // 3000 ms; on that connection 10202 calls requestUpgradeStart, and the next
                    // 1202 starts the transfer at the current packetIndex.
                    case 1202: {
                        upgradeStartTimer.reset();
                        firmwareTimer.reset();
                        if (firmwareStep == 0) {
                            Timer startTimer = new Timer();

                            startTimer.schedule(new TimerTask() {

                                @Override
                                public void run() {

                                    retryConnect();
                                }
                            }, 3000);// 3s 后开始重连

                            firmwareStep = 1;
                            disconnect(false);
                            return;
                        }
                        packetCount = pendingData.length / 64 + 1;
                        packetSeq = 1;
                        sendFirmwareChunk();
                    }
                    return;
                    // The upgradeStartTimer firing sends requestUpgrade again until countTimeout
                    // is reached, then ends through 1205 and 1209.
                    case 1203:
                        if (upgradeStartTimer.countTimeout()) {
                            dispatchState(1205);
                            return;
                        }
                        requestUpgrade();
                        return;
                    case 1205:
                        dispatchState(1209);
                        return;
                    // End state for upgrade failures: the link is closed and marked closed, so no
                    // retry follows.
                    case 1209:
                        disconnect(true);
                        return;

                    /* 连接 */
                    case 10101:
                        workingState = newStateCode;
                        return;
                    case 10102:
                        mConnectTimer.reset();
                        return;
                    // The connect counter fired: it retries until countTimeout is reached, then
                    // DATA mode closes through 10198 and upgrade mode through 1209.
                    case 10103:
                        if (mConnectTimer.countTimeout()) {
                            if (workMode == WorkMode.DATA) {
                                dispatchState(10198);
                            } else if (workMode == WorkMode.FIRMWARE_UPGRADE) {
                                dispatchState(1209);
                            }
                            return;
                        }
                        retryConnect();
                        return;
                    case 10198:
                        disconnect(true);
                        return;
                    // The link dropped unexpectedly. The GATT is released first; the drop is acted
                    // on only while connecting (workingState 10101), binding in DATA mode gives up
                    // at once, and otherwise it retries until mConnectTimer's countTimeout is
                    // reached.
                    case 10199: {
                        disconnect(false);
                        if (workingState != 10101) {
                            LogHelper.error("CONNECT", "mWorkingState != BleStateCode.CS_CONNECT_ING");
                            return;
                        }
                        if (workMode == WorkMode.DATA && connectStage == ConnectStage.BINDING) {
                            LogHelper.error("CONNECT", "mConnectMode == Mode.DATA && mConnectStage == ConnectStage.BINDING");
                            mConnectTimer.reset();
                            dispatchState(10198);
                            return;
                        }
                        if (mConnectTimer.countTimeout()) {
                            LogHelper.error("CONNECT", "mConnectSetup.stepping()");
                            if (workMode == WorkMode.DATA) {
                                dispatchState(10198);
                            } else if (workMode == WorkMode.FIRMWARE_UPGRADE) {
                                dispatchState(1209);
                            }
                            return;
                        }
                        LogHelper.error("CONNECT", "reconnection.stepping()");
                        retryConnect();
                        return;
                    }

                    /* 服务发现 */
                    case 10202:
                        discoverTimer.reset();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (workMode == WorkMode.FIRMWARE_UPGRADE && firmwareStep == 1) {
                            requestUpgradeStart();
                            return;
                        }
                        requestVersion();
                        return;
                    // Discovery did not finish in time: connectTo starts the whole connection
                    // again until countTimeout is reached.
                    case 10203:
                        if (discoverTimer.countTimeout()) {
                            dispatchState(10204);
                            return;
                        }
                        connectTo(deviceAddress, false);
                        return;
                    case 10204:
                        if (workMode == WorkMode.FIRMWARE_UPGRADE) {
                            dispatchState(1209);
                            return;
                        }
                        dispatchState(10198);
                        return;

                    /* 时间同步 */
                    case 10301:
                        workingState = newStateCode;
                        return;
                    // The time-sync reply leads straight to the log download.
                    case 10302:
                        timeSyncTimer.reset();
                        requestLogs();
                        return;
                    case 10303:
                        if (timeSyncTimer.countTimeout()) {
                            dispatchState(10304);
                            return;
                        }
                        syncTime();
                        return;
                    case 10304:
                        dispatchState(10198);
                        return;

                    /* 序列号 */
                    case 10401:
                        connectStage = ConnectStage.BINDING;
                        workingState = newStateCode;
                        return;
                    // After the serial reply, retryTimer leads to 10705, which picks the next
                    // request.
                    case 10402:
                        bindTimer.reset();
                        retryTimer.startTimer(new TimerTask() {

                            @Override
                            public void run() {
                                dispatchState(10705);
                            }
                        });
                        return;
                    // No serial reply: the binding request is sent again until countTimeout is
                    // reached.
                    case 10403:
                        if (bindTimer.countTimeout()) {
                            dispatchState(10404);
                            return;
                        }
                        requestBinding();
                        return;
                    case 10404:
                        dispatchState(10198);
                        return;

                    /* 补数据 */
                    case 10501:
                        connectStage = ConnectStage.COMPLEMENT_DATA;
                        workingState = newStateCode;
                        return;
                    case 10502:
                    case 10505:
                        dataTimer.reset();
                        return;
                    case 10503:
                        if (dataTimer.countTimeout()) {
                            dispatchState(10504);
                            return;
                        }
                        requestWorkingState();
                        return;
                    case 10504:
                        dispatchState(10198);
                        return;

                    /* 接收监测日志 */
                    case 10601:
                        workingState = newStateCode;
                        return;
                    // Each log reply resets logTimer and starts monitorTimer; its firing
                    // dispatches 10605, which asks for the working state.
                    case 10602:
                        logTimer.reset();
                        monitorTimer.startTimer(new TimerTask() {

                            @Override
                            public void run() {
                                dispatchState(10605);
                            }
                        });
                        return;
                    case 10603:
                        if (logTimer.countTimeout()) {
                            dispatchState(10604);
                            return;
                        }
                        requestLogs();
                        return;
                    case 10604:
                        dispatchState(10198);
                        return;
                    // monitorTimer fired: the log exchange is treated as finished and the working
                    // state is requested.
                    case 10605:
                        monitorTimer.reset();
                        requestWorkingState();
                        return;

                    /* 电流数据 */
                    case 10701:
                        workingState = newStateCode;
                        return;
                    case 10702:
                        dataSetTimer.reset();
                        retryTimer.startTimer(new TimerTask() {

                            @Override
                            public void run() {
                                dispatchState(10705);
                            }
                        });
                        return;
                    case 10703:
                        return;
                    // Chooses the step after binding, only while connectStage is BINDING. When
                    // stored type-2 logs exist for this device key, a known syncTime with skipSync
                    // false leads to requestWorkingState and otherwise to requestLogs; with no
                    // such logs 30801 is dispatched.
                    case 10705:
                        if (getConnectStage() == ConnectStage.BINDING) {
                            LogRecordHelper.getLatestType6Time(context, getDeviceKey());
                            List<BgLog> byLogType = LogRecordHelper.findByLogType(context, getDeviceKey(), 2);
                            if (byLogType != null && !byLogType.isEmpty()) {
                                if (initSyncTime() && !skipSync) {
                                    requestWorkingState();
                                    return;
                                }
                                requestLogs();
                                return;
                            }
                            dispatchState(30801);
                        }
                        return;

                    /* 固件版本 */
                    case 10801:
                        workingState = newStateCode;
                        return;
                    // In DATA mode the version reply leads on to binding; in upgrade mode the
                    // responder already got the version and nothing follows here.
                    case 10802:
                        versionTimer.reset();
                        if (workMode == WorkMode.DATA) {
                            requestBinding();
                        }
                        return;
                    case 10803:
                        if (versionTimer.countTimeout()) {
                            dispatchState(10804);
                            return;
                        }
                        requestVersion();
                        return;
                    // Only DATA mode closes the link when the version never arrives.
                    case 10804:
                        if (workMode == WorkMode.DATA) {
                            dispatchState(10198);
                        }
                        return;

                    /* 参比 */
                    case 10901:
                        workingState = newStateCode;
                        return;
                    case 10902:
                        referenceTimer.reset();
                        return;
                    case 10903:
                        if (referenceTimer.countTimeout()) {
                            dispatchState(10904);
                            return;
                        }
                        requestReferences();
                        return;
                    case 10904:
                        dispatchState(10198);
                        return;

                    // Voltage requests retry on their counter, and giving up (11004) leaves the
                    // link open.
                    case 11001:
                        workingState = newStateCode;
                        return;
                    case 11002:
                        voltageTimer.reset();
                        return;
                    case 11003:
                        if (voltageTimer.countTimeout()) {
                            dispatchState(11004);
                            return;
                        }
                        requestVoltage();
                        return;
                    case 11004:
                        return;

                    /* 设备运行时间 */
                    case 11101:
                        workingState = newStateCode;
                        return;
                    case 11102:
                        runningTimeTimer.reset();
                        return;
                    case 11103:
                        if (runningTimeTimer.countTimeout()) {
                            dispatchState(11104);
                            return;
                        }
                        requestRunningTime();
                        return;
                    // As with voltage, an unanswered running-time request gives up without closing
                    // the link.
                    case 11104:
                        return;

                    /* 发送参比记录 */
                    case 11201:
                        workingState = newStateCode;
                        return;
                    case 11202:
                    case 11204:
                        sendReferencesTimer.reset();
                        return;
                    // The reference counter fired: the sorted pendingRecords are sent again, which
                    // dispatches 11201 and restarts the counter.
                    case 11203:
                        if (sendReferencesTimer.countTimeout()) {
                            dispatchState(11204);
                            return;
                        }
                        sendReferences(pendingRecords);
                        return;

                    case 11301:
                        return;
                    // Upgrade request accepted: firmwareTimer is reset and the start request is
                    // sent.
                    case 11302:
                        firmwareTimer.reset();
                        requestUpgradeStart();
                        return;
                    // The upgrade request was not answered: requestUpgradeStart is sent until
                    // countTimeout is reached, then the session ends through 1209.
                    case 11303:
                        if (firmwareTimer.countTimeout()) {
                            dispatchState(11304);
                            return;
                        }
                        requestUpgradeStart();
                        return;
                    case 11304:
                        dispatchState(1209);
                        return;

                    /* 升级数据包 */
                    case 11401:
                    case 11404:
                    case 11405:
                        return;
                    // A chunk was acknowledged: the index moves on and the next chunk is sent, or
                    // 11406 is dispatched once every chunk is done. With packetCount 3, the
                    // acknowledgement of chunk 3 raises packetIndex to 4 and finishes.
                    case 11402: {
                        packetTimer.reset();
                        packetIndex++;
                        if (packetIndex > packetCount) {
                            LogHelper.error("BTHClient", "完成！~！！！");
                            dispatchState(11406);
                            return;
                        }
                        sendFirmwareChunk();
                    }
                    return;
                    // A chunk went unanswered: the same chunk is sent again until countTimeout is
                    // reached, then the session ends through 1209; packetSeq is raised either way.
                    case 11403:
                        if (packetTimer.countTimeout()) {
                            dispatchState(1209);
                        } else {
                            sendFirmwareChunk();
                        }
                        LogHelper.error(LOG_TAG, "" + packetSeq++);
                        return;
                    case 11406:
                        getResponder().onIndexChanged(packetSeq);
                        return;

                    case 12201:
                        workingState = newStateCode;
                        return;
                    // The limits acknowledgement only resets its counter, and 12203 and 12204 do
                    // nothing, so limits are never sent again automatically.
                    case 12202:
                        sendLimitsTimer.reset();
                        return;
                    case 12203:
                    case 12204:
                        return;

                    /* 设备状态 */
                    case 13201:
                        workingState = newStateCode;
                        return;
                    case 13202:
                        readLimitsTimer.reset();
                        return;
                    // The limits read is retried until countTimeout is reached, and giving up
                    // (13204) closes the link.
                    case 13203:
                        if (readLimitsTimer.countTimeout()) {
                            dispatchState(13204);
                            return;
                        }
                        requestLimits();
                        return;
                    case 13204:
                        dispatchState(10198);
                        return;

                    /* 电池运行时间 */
                    case 14101:
                        workingState = newStateCode;
                        return;
                    case 14102:
                        batteryTimeTimer.reset();
                        return;
                    // Battery-time requests retry like voltage, and giving up (14104) leaves the
                    // link open.
                    case 14103:
                        if (batteryTimeTimer.countTimeout()) {
                            dispatchState(14104);
                            return;
                        }
                        requestBatteryTime();
                        return;
                    case 14104:
                        return;

                    default:
                        LogHelper.warn(LOG_TAG, "未处理的状态" + newStateCode);
                        return;
                }
            }
        });
    }

    /**
     * A reply counts as a repeat only when its length matches the last one, every byte of the
     * buffer array matches lastPacket, and it came within 3000 ms of the last accepted reply.
     */
    private boolean isDuplicatePacket(byte[] packet, int length) {
        if (length != lastPacketLength) {
            return false;
        }

        for (int i = 0; i < packet.length; i++) {
            if (packet[i] != lastPacket[i]) {
                return false;
            }
        }

        if (System.currentTimeMillis() - lastReceiveTime > 3000) {
            Log.e("BTHClient", "");
            return false;
        }
        // 该消息包和之前收到的重复
        return true;
    }

    /**
     * XOR of bytes 0 to length - 1. For the log request, 0x0F ^ 0xA2 = 0xAD, the constant stored
     * in that frame's last byte.
     */
    private byte checksum(byte[] packet, int length) {
        byte checksum = packet[0];
        for (int i = 1; i < length; i++) {
            checksum = (byte) (checksum ^ packet[i]);
        }
        return checksum;
    }

    /**
     * Writes of 20 bytes or fewer go out as one write; longer frames are cut into 20-byte pieces
     * plus a remainder, each write preceded by a 100 ms sleep on the calling thread. A 74-byte
     * firmware frame goes out as 20, 20, 20 and 14 bytes, taking at least 400 ms.
     */
    private void sendLongPacket(byte[] packet) {
        if (packet == null) {
            LogHelper.error(LOG_TAG, "sendLongPacket: 数组是NULL");
            return;
        }
        if (packet.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder("sendLongPacket：");
            stringBuilder.append(String.format("%d bytes [", packet.length));
            for (int i = 0; i < packet.length; i++) {
                stringBuilder.append(String.format("%02X ", packet[i]));
            }
            LogHelper.info(LOG_TAG, stringBuilder.toString() + "]");
        }
        if (packet.length <= 20) //不超过 20 字节时直接发送
        {
            sendBytes(packet);
        } else {
            int i;
            final int PACKET_SEGMENT_SIZE = 20;
            for (i = 0; i < packet.length / PACKET_SEGMENT_SIZE; i++) {
                //拆开来发送
                byte[] partOfPacket = new byte[PACKET_SEGMENT_SIZE];
                System.arraycopy(packet, i * PACKET_SEGMENT_SIZE, partOfPacket, 0, PACKET_SEGMENT_SIZE);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendBytes(partOfPacket);
            }
            int remain = packet.length % PACKET_SEGMENT_SIZE;
            if (remain > 0) {
                byte[] remainPacket = new byte[remain];
                System.arraycopy(packet, packet.length - remain, remainPacket, 0, remain);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                sendBytes(remainPacket);
            }
        }
    }

    /**
     * Byte 2 holds the state bits and byte 3 the alarm bits. The state branches are ranked: the
     * error bit 0x10 wins, then stop 0x08, then record 0x04, and the init bit 0x02 is reported
     * only when the other three are clear, so byte 2 = 0x18 reports 20101 alone. Alarm bits are
     * independent, and each set bit is reported.
     */
    private void parseStateFlags(byte[] packet) {
        //设备状态
        byte initOperating = (byte) (packet[2] & 0x02);
        byte recordOperating = (byte) (packet[2] & 0x04);
        byte stopOperating = (byte) (packet[2] & 0x08);
        byte errorOperating = (byte) (packet[2] & 0x10);
        if (errorOperating == (byte) 0x10) {
            faultFlag = true;
            LogHelper.error(LOG_TAG, "");
            if (stateListener != null) {
                stateListener.onValue(20101);
                alarmListener.onSelected(20101);
            }
        } else if (errorOperating == (byte) 0x00 && stopOperating == (byte) 0x08) {
            faultFlag = false;
            LogHelper.error(LOG_TAG, "");
            if (stateListener != null) {
                stateListener.onValue(20102);
            }
        } else if (errorOperating == (byte) 0x00 && stopOperating == (byte) 0x00 && recordOperating == (byte) 0x04) {
            LogHelper.error(LOG_TAG, "数据初始化中");
            if (stateListener != null) {
                stateListener.onValue(20202);
            }
        }
        if ((initOperating == (byte) 0x02) && errorOperating == (byte) 0x00 && stopOperating == (byte) 0x00 && recordOperating == (byte) 0x00) {
            LogHelper.error(LOG_TAG, "传感器初始化中");
            if (stateListener != null) {
                stateListener.onValue(20201);
            }
        }

        //报警状态
        byte overlow = (byte) (packet[3] & 0x02);
        byte overhigh = (byte) (packet[3] & 0x04);
        byte dieLow = (byte) (packet[3] & 0x08);
        byte sensorEarlyAlarm = (byte) (packet[3] & 0x10);
        byte dataFull = (byte) (packet[3] & 0x20);

        if (overlow == (byte) 0x02) {
            LogHelper.error(LOG_TAG, "stateParse 血糖电流过小警报");
            alarmListener.onSelected(30101);
        }
        if (overhigh == (byte) 0x04) {
            LogHelper.error(LOG_TAG, "stateParse 血糖电流过大警报");
            alarmListener.onSelected(30102);
        }
        if (dieLow == (byte) 0x08) {
            LogHelper.error(LOG_TAG, "");
            alarmListener.onSelected(30201);
        }
        if (sensorEarlyAlarm == (byte) 0x10) {
            LogHelper.error(LOG_TAG, "stateParse 传感器已到期限警报");
            alarmListener.onSelected(30401);
        }
        if (dataFull == (byte) 0x20) {
            LogHelper.error(LOG_TAG, "stateParse 日志存储区已满报警");
            alarmListener.onSelected(30301);
        }
    }

    /**
     * Names longer than 5 characters are cut down: with exactly one "-" the part after it is kept,
     * otherwise the first five characters are dropped. "AB-1234" with serial 197121 gives
     * "1234-197121"; before binding the serial is -1, giving "1234--1"; a null name becomes "null"
     * through string concatenation.
     */
    protected String getDeviceKey() {
        String name = getDeviceName();
        if (getDeviceName() != null && getDeviceName().length() > 5) {
            String[] strings = name.split("-");
            name = (strings.length == 2 ? strings[1] : getDeviceName().substring(5)).trim();
        }
        return name + "-" + deviceSerial;
    }

    /**
     * Each attempt releases the current GATT and opens a new one to deviceAddress; after seven
     * attempts the next call reports 1101 to the status listener and starts the count again
     * instead of connecting.
     */
    protected void retryConnect() {
        if (retryCount > 6) {
            if (statusListener != null) {
                statusListener.onProgress(1101);

            }
            retryCount = 0;

            return;
        }
        if (!deviceAddress.isEmpty()) {
            disconnect(false);
            connectTo(deviceAddress, false);
            retryCount++;
        }
    }

    public long getFirmwareVersionCode() {
        return firmwareVersionCode;
    }

    /**
     * Widens a signed byte to 0..255, so (byte) 0xAB, which is -85, becomes 171.
     */
    protected int toUnsigned(byte x) {
        if (x >= 0) {
            return x;
        }
        return x + 256;
    }

    /*
     写通道发送一个数据包
     */
    protected int sendBytes(byte[] packet) {
        // When not connected, the frame is dropped with -1, and unless the link was closed on
        // purpose 10199 is dispatched to handle the drop.
        if (this.isConnected() == false) {
            LogHelper.info(LOG_TAG, "!IsConnected().");
            if (!disconnectedState) {
                dispatchState(10199);
            }
            return -1;
        } else {
            // Each write is followed at once by a read of the reply characteristic; the read's
            // result is only logged by onCharacteristicRead.
            if (writeCharacteristic != null && bluetoothGatt != null) {
                writeCharacteristic.setValue(packet);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
                bluetoothGatt.readCharacteristic(readCharacteristic);
            }
        }
        return 0;
    }

    /**
     * With no responder set, each call gets a fresh NoOpCallback, so upgrade reporting always has
     * an object to call.
     */
    public NoOpCallback getResponder() {
        if (responder == null) {
            LogHelper.error(LOG_TAG, "");
            return new NoOpCallback();
        }
        return responder;
    }

    /**
     * Bytes 2 and 3 hold the start sample number and bytes 4 and 5 the end, both little-endian;
     * start 300 is written as 0x2C 0x01, and an end of -1 leaves bytes 4 and 5 at zero. The
     * dataSetTimer firing dispatches 10703, which only reports progress.
     */
    public void requestCurrentData(int fileNumberStart,
                                   int fileNumberEnd) {
        byte[] packet = {0x0F, (byte) 0xA6, 0x00, 0x00, 0x00, 0x00, 0x00};
        if (fileNumberEnd != -1) {
            packet[4] = (byte) (fileNumberEnd & 0xff);
            packet[5] = (byte) ((fileNumberEnd & 0xff00) >> 8);
        }
        packet[2] = (byte) (fileNumberStart & 0xff);
        packet[3] = (byte) ((fileNumberStart & 0xff00) >> 8);

        packet[6] = checksum(packet, packet.length - 1);

        System.out.println("请求电流数据->开始:" + fileNumberStart + ""
                + fileNumberEnd);
        sendBytes(packet);
        dispatchState(10701);
        dataSetTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(10703);
            }
        });
    }

    public void setWorkMode(WorkMode mode) {
        this.workMode = mode;
    }

    /**
     * Each limit is cut to its low byte. pendingWrite is set before the write, so the 0xAE
     * acknowledgement is matched to 12202 even if it arrives quickly.
     */
    public void sendLimits(AppropriateLimits alarmStatus) {
        byte[] packet = {0x0F, (byte) 0xAE, 0x00, 0x00, 0x00, 0x00, 0x00};
        packet[2] = (byte) alarmStatus.getSevereHypoglycemia();
        packet[3] = (byte) alarmStatus.getHypoglycemia();
        packet[4] = (byte) alarmStatus.getHyperglycemia();
        packet[5] = (byte) alarmStatus.getPostprandial2Hour();
        packet[6] = checksum(packet, packet.length - 1);

        pendingWrite = 12201;
        sendBytes(packet);

        dispatchState(12201);

        sendLimitsTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(12203);
            }
        });
    }

    public void setResponder(NoOpCallback responder) {
        this.responder = responder;
    }

    public void setStatusListener(ProgressListener progressListener) {
        this.statusListener = progressListener;
    }

    public void setStateListener(ValueListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setAlarmListener(SelectListener alarmListener) {
        this.alarmListener = alarmListener;
    }

    public void setMonitorListener(RecordsListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    public void setBatteryListener(CodeListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    public void setVoltageListener(LevelListener voltageListener) {
        this.voltageListener = voltageListener;
    }

    public void setLogListener(ItemListener logListener) {
        this.logListener = logListener;
    }

    public void setFirmwareVersionListener(NameTimeListener firmwareVersionListener) {
        this.firmwareVersionListener = firmwareVersionListener;
    }

    public void setReferencesListener(ListListener referencesListener) {
        this.referencesListener = referencesListener;
    }

    public void setRuntimeListener(CountListener runtimeListener) {
        this.runtimeListener = runtimeListener;
    }

    public void setLimitsListener(ResultListener limitsListener) {
        this.limitsListener = limitsListener;
    }

    /**
     * Starts a session: the upgrade counters, the retry count, syncTime, the upgrade phase and the
     * seen-sample set are cleared, and so is the closed flag, without which connectTo would
     * refuse.
     */
    protected void connect(String address) {
        packetIndex = 1;
        packetCount = 1;
        packetSeq = 1;
        retryCount = 0;
        syncTime = 0;
        disconnectedState = false;
        firmwareStep = 0;
        receivedIndexes.clear();
        this.connectTo(address, false);
    }

    /**
     * Any previous GATT is released first. With no adapter, or with Bluetooth off, it returns
     * quietly after storing the address, with no state code and no counter; otherwise it
     * dispatches 10101 and starts mConnectTimer before connectGatt, so a connection that never
     * comes up still leads to 10103. deviceName is filled only when it is still empty, from the
     * sixth character of the device name onward.
     */
    protected void connectTo(String address, boolean autoReconnect) {
        if (disconnectedState) {
            LogHelper.error("BTHClient", "异常：这里出现标记的关闭状态了");
            return;
        }

        disconnect(false);

        this.deviceAddress = address;
        if (bluetoothAdapter == null) {
            return;
        }

        final boolean isEnabled = bluetoothAdapter.isEnabled();
        if (!isEnabled) {
            return;
        }

        dispatchState(10101);
        mConnectTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(10103);
            }
        });

        bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (bluetoothDevice != null && deviceName.length() == 0) {
            final String name = bluetoothDevice.getName();
            if (name != null && name.length() > 5) {
                deviceName = name.substring(5).trim();
            }
        }
        gattCallback = new GattCallback();
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public void sendReferences(List<BgReference> bleRecords) {
        LogHelper.info(LOG_TAG, "");
        // The caller's list is copied before sorting, so the caller's own order is left untouched.
        pendingRecords = new ArrayList<BgReference>(bleRecords);
        // 按时间戳升序发送参比
        Collections.sort(pendingRecords, new Comparator<BgReference>() {


            @Override
            public int compare(BgReference lhs, BgReference rhs) {
                return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }

        });
        ArrayList<Byte> message = new ArrayList<Byte>();
        message.add((byte) 0x0F);
        message.add((byte) 0xC1);
        // Byte 2 is 1 + 5 per reference, covering the count byte and the entries; byte 3 is the
        // count, or 0 when the list is a single reference whose value is 0. Two references give 11
        // and a 15-byte frame.
        int length = 1 + pendingRecords.size() * 5;
        message.add((byte) length);
        message.add((bleRecords.size() == 1 && bleRecords.get(0).getReference() == 0) ? (byte) 0 : (byte) pendingRecords.size());

        for (int index = 0; index < pendingRecords.size(); index++) {
            BgReference r = pendingRecords.get(index);
            // Timestamps go out as seconds, little-endian, each after its reference value byte,
            // matching the layout parsePacket reads from 0xC1 replies.
            int time = (int) (r.getTimestamp() / 1000);
            byte[] block = {(byte) r.getReference(),
                    (byte) ((time & 0x000000ff)),
                    (byte) ((time & 0x0000ff00) >> 8),
                    (byte) ((time & 0x00ff0000) >> 16),
                    (byte) ((time & 0xff000000) >> 24)
            };
            for (byte b : block) {
                message.add(b);
            }
        }
        final byte[] sendingPacket = new byte[message.size() + 1];
        for (int i = 0; i < message.size(); i++) {
            sendingPacket[i] = message.get(i);
        }

        sendingPacket[sendingPacket.length - 1] = checksum(sendingPacket, sendingPacket.length - 1);

        pendingWrite = 11201;
        sendLongPacket(sendingPacket);

        dispatchState(11201);


        sendReferencesTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(11203);
            }
        });
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Frame layout: 0x0F, 0x51, file size, chunk length, chunk count and chunk index (each a
     * little-endian 16-bit value apart from the one-byte length), the chunk, then a checksum from
     * ByteXor. A 64-byte chunk makes a 74-byte frame. 11401 is dispatched and packetTimer started
     * after the write.
     */
    protected void sendFirmware(byte[] packet, int fileSize, int packetCount, int packetIndex) {
        LogHelper.info(LOG_TAG, "发送升级数据");
        byte[] header = {0x0f, 0x51,
                (byte) (fileSize % 256), (byte) ((fileSize) / 256),
                (byte) (packet.length),
                (byte) (packetCount % 256), (byte) ((packetCount) / 256),
                (byte) (packetIndex % 256), (byte) ((packetIndex) / 256),
        };

        byte[] finalPacket = new byte[packet.length + header.length + 1];

        System.arraycopy(header, 0, finalPacket, 0, header.length);
        System.arraycopy(packet, 0, finalPacket, header.length, packet.length);
        byte[] checksumArray = new byte[1];
        checksumArray[0] = ByteXor.xorChecksum(finalPacket, finalPacket.length);
        System.arraycopy(checksumArray, 0, finalPacket, header.length + packet.length, checksumArray.length);

        sendLongPacket(finalPacket);
        dispatchState(11401);
        packetTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(11403);
            }
        });
    }

    /**
     * The counter is started before the frame is written, so a time sync that cannot be written
     * still retries through 10303. Bytes 2 to 5 hold the current Unix time in seconds,
     * little-endian.
     */
    public void syncTime() {
        dispatchState(10301);
        timeSyncTimer.startTimer(new TimerTask() {
            @Override
            public void run() {
                dispatchState(10303);
            }
        });
        byte packet[] = {0x0F, (byte) 0xA0, 0x00, 0x00, 0x00, 0x00, 0x00};

        long time = System.currentTimeMillis() / 1000;
        packet[2] = (byte) (time & 0x000000ffL);
        packet[3] = (byte) ((time & 0x0000ff00L) >> 8);
        packet[4] = (byte) ((time & 0x00ff0000L) >> 16);
        packet[5] = (byte) ((time & 0xff000000L) >> 24);

        packet[6] = checksum(packet, packet.length - 1);
        LogHelper.info(LOG_TAG, String.format("同步时间：%02X %02X %02X %02X", packet[2], packet[3], packet[4], packet[5]));
        sendBytes(packet);
    }


    /**
     * normalDisconnect is stored first: true makes the closure final until the next connect, false
     * lets retries and reconnects continue. The references are cleared so isConnected returns
     * false and sendBytes stops writing, and every counter is reset so no retry fires for the old
     * link.
     */
    protected void disconnect(boolean normalDisconnect) {
        this.disconnectedState = normalDisconnect;
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        bluetoothGatt = null;

        gattService = null;
        readCharacteristic = null;
        writeCharacteristic = null;

        resetTimers();

    }

    /**
     * Must be called before an upgrade reaches 1202, which divides this array into chunks.
     */
    public void setPendingData(byte[] data) {
        pendingData = data;
    }

    /**
     * Besides stopping every counter, this discards any partly gathered reply and sets sequence to
     * 0.
     */
    protected void resetTimers() {
        for (int i = 0; i < allTimers.length; i++) {
            allTimers[i].reset();
        }
        rxOffset = 0;
        sequence = 0;

    }

    public int getRecordIndex() {
        return sequence;
    }

    /**
     * Checks only the held references set by setupCharacteristics, not the link state the system
     * reports.
     */
    protected boolean isConnected() {
        if (bluetoothDevice == null) {
            return false;
        }
        if (bluetoothGatt == null) {
            return false;
        }
        if (gattService == null) {
            return false;
        }
        if (readCharacteristic == null) {
            return false;
        }
        if (writeCharacteristic == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 on success, or -4, -6 or -5 when the service, the write characteristic or the read
     * characteristic is absent. The caller ignores the result, so after a failure discoverTimer
     * keeps running and its firing reconnects. On success, notifications are switched on through
     * the configuration descriptor and 10202 starts the first command.
     */
    protected int setupCharacteristics() {

        gattService = bluetoothGatt.getService(serviceUuid);
        if (gattService == null) {
            LogHelper.info(LOG_TAG, "myBluetoothGattService1 == null");
            return -4;
        }
        writeCharacteristic = gattService.getCharacteristic(writeUuid);
        if (writeCharacteristic == null) {
            LogHelper.info(LOG_TAG, "mBluetoothGattCharacteristicWrite == null");
            return -6;
        }

        readCharacteristic = gattService.getCharacteristic(readUuid);
        if (readCharacteristic == null) {
            LogHelper.info(LOG_TAG, "mBluetoothGattCharacteristicRead == null");
            return -5;
        }

        // 打开读通道的通知
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        bluetoothGatt.setCharacteristicNotification(readCharacteristic, true);
        dispatchState(10202);
        return 0;
    }

    /**
     * The checksum is computed here; most other fixed requests store it ready-made in byte 6, for
     * example 0x0F ^ 0xA4 = 0xAB for the sensor check.
     */
    public void requestBinding() {
        byte[] packet = {0x0F, (byte) 0xA1, 0x00, 0x00, 0x00, 0x00, 0x00};
        packet[6] = checksum(packet, packet.length - 1);
        sendBytes(packet);
        dispatchState(10401);
        bindTimer.startTimer(new TimerTask() {

            @Override
            public void run() {
                dispatchState(10403);
            }
        });
    }

    /**
     * Asks for the stored log records; each 0x0xx reply adds one record, and the exchange ends
     * when monitorTimer fires.
     */
    public void requestLogs() {
        byte[] packet = {0x0F, (byte) 0xA2, 0x00, 0x00, 0x00, 0x00, (byte) 0xAD};
        sendBytes(packet);

        dispatchState(10601);
        logTimer.startTimer(new TimerTask() {

            @Override
            public void run() {
                dispatchState(10603);
            }
        });
    }

    /**
     * No "sent" code is dispatched for this request; only its counter firing (17) and 15 manage
     * it.
     */
    public void requestSensorCheck() {
        byte[] packet = {0x0F, (byte) 0xA4, 0x00, 0x00, 0x00, 0x00, (byte) 0xAB};
        sendBytes(packet);
        sensorTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(17);
            }
        });
    }

    /**
     * Asks for the state and alarm bits that parseStateFlags decodes.
     */
    public void requestWorkingState() {
        byte[] packet = {0x0F, (byte) 0xA9, 0x00, 0x00, 0x00, 0x00, (byte) 0xA6};
        sendBytes(packet);
        dispatchState(10501);
        dataTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(10503);
            }
        });
    }

    public int getLastAck() {
        return lastAck;
    }

    public void requestVersion() {
        byte[] packet = {0x0F, (byte) 0xAB, 0x00, 0x00, 0x00, 0x00, 0x00};
        packet[6] = checksum(packet, packet.length - 1);
        sendBytes(packet);
        dispatchState(10801);
        versionTimer.startTimer(new TimerTask() {

            @Override
            public void run() {
                dispatchState(10803);
            }
        });
    }


    public ConnectStage getConnectStage() {
        return connectStage;
    }

    /**
     * Asks for the references stored on the device; the reply arrives as a variable-length 0xC1
     * frame.
     */
    public void requestReferences() {
        byte[] packet = {0x0F, (byte) 0xC2, 0x00, 0x00, 0x00, 0x00, (byte) 0xCD};
        sendBytes(packet);
        dispatchState(10901);
        referenceTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(10903);
            }
        });
    }

    public void requestVoltage() {
        byte[] packet = {0x0F, (byte) 0xA5, 0x00, 0x00, 0x00, 0x00, (byte) 0xAA};
        sendBytes(packet);
        dispatchState(11001);
        voltageTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(11003);
            }
        });
    }

    public void requestRunningTime() {
        byte[] packet = {0x0F, (byte) 0xB1, 0x00, 0x00, 0x00, 0x00, (byte) 0xBE};
        sendBytes(packet);
        dispatchState(11101);
        runningTimeTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(11103);
            }
        });
    }

    public void requestBatteryTime() {
        byte[] packet = {0x0F, (byte) 0xB2, 0x00, 0x00, 0x00, 0x00, (byte) 0xBD};
        sendBytes(packet);
        dispatchState(14101);
        batteryTimeTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(14103);
            }
        });
    }

    public void requestLimits() {
        byte[] packet = {0x0F, (byte) 0xAD, 0x00, 0x00, 0x00, 0x00, (byte) 0xA2};
        sendBytes(packet);
        dispatchState(13201);
        readLimitsTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(13203);
            }
        });
    }

    /**
     * Asks to enter the upgrade; the 0x5A reply leads to 11302 and the start request.
     */
    public void requestUpgrade() {
        byte[] packet = {0x0F, 0x5A, 0x00, 0x00, 0x00, 0x00, 0x55};
        sendBytes(packet);
        dispatchState(11301);
        firmwareTimer.startTimer(new TimerTask() {


            @Override
            public void run() {
                dispatchState(11303);
            }
        });
    }

    /**
     * Start request; its 0x55 reply becomes 1202, which either reconnects (phase 0) or begins
     * sending chunks.
     */
    protected void requestUpgradeStart() {
        byte[] packet = {0x0F, 0x55, 0x00, 0x00, 0x00, 0x00, 0x5A};

        sendBytes(packet);
        dispatchState(1201);
        upgradeStartTimer.startTimer(new TimerTask() {

            @Override
            public void run() {
                dispatchState(1203);
            }
        });
    }

    /**
     * Acknowledges a reply with opcode 0x00; the checksum 0x0F is just the header byte, since
     * every other byte is zero.
     */
    public void sendEmptyCommand() {
        byte packet[] = {0x0F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0F};
        sendBytes(packet);
    }

    public boolean isFault() {
        return faultFlag;
    }

    /**
     * Tries the stored logs only while syncTime is still 0, and may still return 0.
     */
    protected long getSyncTime() {
        if (syncTime == 0) {
            initSyncTime();
        }
        return syncTime;
    }

    /**
     * Replaces the cached deviceName with the full trimmed name, unlike connectTo, which stores it
     * from the sixth character onward.
     */
    protected String getDeviceName() {
        final String rawDeviceName = getRawDeviceName();
        if (rawDeviceName == null) {
            return null;
        }
        deviceName = rawDeviceName.trim();

        return deviceName;
    }

    protected String getRawDeviceName() {
        if (bluetoothDevice == null) {
            return null;
        }
        return bluetoothDevice.getName();
    }

    protected String getDeviceAddress() {
        if (bluetoothDevice == null) {
            return null;
        }
        return bluetoothDevice.getAddress();
    }

    /**
     * Only the connection, discovery and notification callbacks drive the state machine; the
     * others just log.
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            LogHelper.error(LOG_TAG, "MyBluetoothGattCallback.onDescriptorRead(gatt = [" + gatt + "]" + ", descriptor = [" + descriptor + "], status = [" + status + "])");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogHelper.error(LOG_TAG, "MyBluetoothGattCallback.onDescriptorWrite(gatt = [" + gatt + "]" + ", descriptor = [" + descriptor + "], status = [" + status + "])");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            LogHelper.error(LOG_TAG, "MyBluetoothGattCallback.onReliableWriteCompleted(gatt = [" + gatt + "]" + ", status = [" + status + "])");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogHelper.error(LOG_TAG, "MyBluetoothGattCallback.onReadRemoteRssi(gatt = [" + gatt + "]" + ", rssi = [" + rssi + "], status = [" + status + "])");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogHelper.error(LOG_TAG, "MyBluetoothGattCallback.onMtuChanged(gatt = [" + gatt + "" + mtu + "], status = [" + status + "])");
        }

        /**
         * A new link dispatches 10102, resetting the connect counter, and schedules discovery; a
         * loss is handed to 10199 unless the link was closed on purpose.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            LogHelper.info(LOG_TAG, "onConnectionStateChange() called with gatt = [" + gatt + "]" + ", status = [" + status + "]" + ", newState = [" + newState + "]");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                dispatchState(10102);
                discoverServicesDelayed();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!disconnectedState) {
                    dispatchState(10199);
                }
            }
        }

        /**
         * A failed discovery only logs; discoverTimer's firing then reconnects or gives up.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogHelper.info(LOG_TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                setupCharacteristics();
            } else {
                LogHelper.warn(LOG_TAG, "onServicesDiscovered received: " + String.valueOf(status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogHelper.warn(LOG_TAG, "onCharacteristicRead received: " + String.valueOf(status));
            final byte[] data;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                data = characteristic.getValue();
            }
        }

        /**
         * Logs a copy of the bytes just written to the device.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogHelper.warn(LOG_TAG, "onCharacteristicWrite received: " + String.valueOf(status));
            final byte[] data;

            data = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, data, 0, data.length);
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                stringBuilder.append(String.format("发送到设备：%d bytes [", data.length));
                for (byte valueByte : data) {
                    stringBuilder.append(String.format("%02X ", valueByte));
                }
                LogHelper.info(LOG_TAG, stringBuilder.toString() + "]");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogHelper.warn(LOG_TAG, "onCharacteristicChanged received: " + characteristic.getUuid());
            // The value is copied on the callback thread before being queued, so each queued task
            // works on its own array. Appending and parsing run on notifyExecutor, so rxBuffer is
            // only changed by that thread.
            if (readUuid.equals(characteristic.getUuid())) {
                bluetoothGatt.readCharacteristic(characteristic);
                final byte[] value = new byte[characteristic.getValue().length];
                System.arraycopy(characteristic.getValue(), 0, value, 0, value.length);
                notifyExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (value != null && value.length > 0) {
                            final StringBuilder stringBuilder = new StringBuilder(value.length);
                            stringBuilder.append(String.format("从设备接收到：%d bytes [", value.length));
                            for (byte valueByte : value) {
                                stringBuilder.append(String.format("%02X ", valueByte));
                            }
                            LogHelper.info(LOG_TAG, stringBuilder.toString() + "]");
                            System.arraycopy(value, 0, rxBuffer, rxOffset, value.length);
                            rxOffset += value.length;
                            // rxOffset returns to 0 only when parsePacket used every gathered
                            // byte; a return of 0 keeps them for the next notification.
                            if (parsePacket(rxBuffer, rxOffset) == rxOffset) {
                                rxOffset = 0;
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Selects where progress and results go and which upgrade steps the state machine takes.
     */
    public enum WorkMode {
        DATA,
        FIRMWARE_UPGRADE
    }

    /**
     * Phase of the data session, stored in connectStage and read by 10199 and 10705.
     */
    public enum ConnectStage {
        BINDING,
        COMPLEMENT_DATA,
        MONITOR
    }

}
