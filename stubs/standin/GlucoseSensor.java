// Stand-in for the BLE glucose sensor, a device that is not served. Under Robolectric's Bluetooth
// shadows it shows up in a scan, accepts the GATT connection, offers the service and
// characteristics BluetoothClient looks for, and answers each command packet with the reply packet
// BluetoothClient's parser reads, sent as notifications on the main looper. Its answers come from
// its own state: serial and firmware version, a clock, the currents it produces every 3 minutes
// from the start of monitoring (each sent by itself while linked), the references and alarm limits
// written to it, and its log.
// Its clock runs on Robolectric's SystemClock, so advancing the main looper lets time pass.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jalmenex.monitor.app.core.calc.BluetoothClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class GlucoseSensor {
    public static final String ADDRESS = "C4:7F:51:0A:17:2E";
    public static final String NAME = "XTCGM-0A17";
    public static final int SERIAL = 0x012345;
    /** 1.3.4: status requests and sequence numbers in the current packets */
    public static final int[] VERSION = {1, 3, 4};

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long WARM_UP = 60 * 60 * 1000L;
    private static final long PERIOD = 3 * 60 * 1000L;
    private static final long LIFE = 14 * 24 * 60 * 60 * 1000L;
    private static final int CURRENTS_PER_PACKET = 20;
    private static final int FIRMWARE_CHUNK = 64;
    private static final int RSSI = -62;
    /** a reply leaves a few connection intervals after the command, in real time */
    private static final long LATENCY = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "GlucoseSensor");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    // {type, subtype, seconds}
    private final List<long[]> logs = new ArrayList<>();
    // {value x10 mmol/L, seconds}
    private final List<long[]> references = new ArrayList<>();
    private final byte[] limits = {25, 39, 111, 78};
    private final long bootElapsed;
    private long wallBase;
    private int voltage = 3000;
    /** off the skin: the electrode current is too low, and the status says so */
    private boolean detached;
    /** the wearer's glucose relative to the usual course: the currents scale with it */
    private double glucoseLevel = 1;
    private boolean bound;
    private boolean loader;
    private byte[] image;
    private byte[] firmwareImage;
    private int[] version = VERSION;
    private Link link;

    /**
     * The transmitter was powered on with a new sensor WARM_UP before monitoring began, and has
     * been monitoring for monitoringMs now. Its clock starts equal to the phone's.
     */
    private GlucoseSensor(long monitoringMs) {
        long uptime = WARM_UP + monitoringMs;
        bootElapsed = SystemClock.elapsedRealtime() - uptime;
        wallBase = System.currentTimeMillis() - uptime;
        logs.add(new long[]{3, 0, seconds(0)});
        logs.add(new long[]{4, 0, seconds(0)});
        logs.add(new long[]{6, 0, seconds(WARM_UP)});
    }

    /**
     * Makes the phone BLE-capable with Bluetooth on, and puts a sensor in range that has been
     * monitoring for monitoringMs: it advertises its service, and connects when the app asks.
     */
    public static GlucoseSensor start(Context context, long monitoringMs) {
        GlucoseSensor sensor = new GlucoseSensor(monitoringMs);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(sensor::connected);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, RSSI, SystemClock.elapsedRealtimeNanos()));
        return sensor;
    }

    /** Flags, the service UUID and the name, as the sensor advertises them. */
    private static byte[] advertisement() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(BluetoothClient.serviceUuid.getLeastSignificantBits());
        b.putLong(BluetoothClient.serviceUuid.getMostSignificantBits());
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return b.array();
    }

    public synchronized void setVoltage(int millivolts) {
        voltage = millivolts;
    }

    public synchronized void setDetached(boolean detached) {
        this.detached = detached;
    }

    public synchronized void setGlucoseLevel(double glucoseLevel) {
        this.glucoseLevel = glucoseLevel;
    }

    /** An older transmitter: the firmware version it reports (major, minor, micro). */
    public synchronized void setVersion(int... version) {
        this.version = version;
    }

    /** Number of currents produced so far; the first is 3 minutes after monitoring began. */
    public synchronized int count() {
        long monitoring = uptime() - WARM_UP;
        return monitoring < 0 ? 0 : (int) (monitoring / PERIOD);
    }

    /** Raw current i (1-based), in hundredths of the unit the algorithm takes. */
    public static int current(int i) {
        return 1000 + (int) Math.round(300 * Math.sin(i * Math.PI / 40));
    }

    public synchronized byte[] getLimits() {
        return limits.clone();
    }

    /** The last firmware image received whole, or null. */
    public synchronized byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /** Sends raw bytes as one packet, whatever they hold. */
    public void sendRaw(byte[] packet) {
        send(packet);
    }

    private long uptime() {
        return SystemClock.elapsedRealtime() - bootElapsed;
    }

    private long seconds(long atUptime) {
        return (wallBase + atUptime) / 1000;
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothClient.serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothClient.writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(BluetoothClient.readUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifier);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifier);
        final Link l = new Link(gatt, shadowOf(gatt).getGattCallback(), notifier);
        shadowOf(gatt).setGattCallback(l);
        synchronized (this) {
            link = l;
            input.reset();
            pending.clear();
        }
        handler.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        scheduleCurrent();
    }

    /** While linked, each new current goes out by itself, as the current packet the app reads. */
    private final Runnable newCurrent = new Runnable() {
        @Override
        public void run() {
            synchronized (GlucoseSensor.this) {
                if (link == null || shadowOf(link.gatt).isClosed()) {
                    return;
                }
                int n = count();
                byte[] p = currents(n, n, n);
                // after the packets already waiting for their ack
                if (pending.isEmpty()) {
                    send(p);
                } else {
                    pending.add(p);
                }
            }
            scheduleCurrent();
        }
    };

    private void scheduleCurrent() {
        handler.removeCallbacks(newCurrent);
        long monitoring = uptime() - WARM_UP;
        handler.postDelayed(newCurrent, monitoring < 0 ? PERIOD - monitoring : PERIOD - monitoring % PERIOD);
    }

    /** Takes the bytes of one write; a whole command with a good checksum is answered. */
    private synchronized void receive(byte[] bytes) {
        input.write(bytes, 0, bytes.length);
        byte[] in = input.toByteArray();
        int length = commandLength(in);
        if (in.length < length) {
            return;
        }
        input.reset();
        if (in[0] != 0x0F || xor(in, length - 1) != in[length - 1]) {
            return;
        }
        answer(Arrays.copyOf(in, length));
    }

    private static int commandLength(byte[] in) {
        if (in.length >= 3 && in[1] == (byte) 0xC1) {
            return (in[2] & 0xff) + 4;
        }
        if (in.length >= 5 && in[1] == 0x51) {
            return (in[4] & 0xff) + 10;
        }
        return 7;
    }

    private void answer(byte[] c) {
        switch (c[1] & 0xff) {
            case 0x00: // 空命令：确认上一包，发下一包
                sendNext();
                return;
            case 0xA0: {
                long time = le(c, 2, 4);
                wallBase = time * 1000 - uptime();
                logs.add(new long[]{2, 0, time});
                reply(0xA0, c[2], c[3], c[4], c[5]);
                return;
            }
            case 0xA1:
                if (!bound) {
                    bound = true;
                    logs.add(new long[]{1, 0, seconds(uptime())});
                }
                reply(0xA1, 0xAA, SERIAL, SERIAL >> 8, SERIAL >> 16);
                return;
            case 0xA2:
                pending.clear();
                for (long[] log : logs) {
                    byte[] p = {0x1F, (byte) log[0], (byte) log[1], 0, 0, 0, 0, 0, 0};
                    putLe(p, 4, log[2], 4);
                    p[8] = xor(p, 8);
                    pending.add(p);
                }
                sendNext();
                return;
            case 0xA4:
                reply(0xA4, state(), 0, 0, 0);
                return;
            case 0xA5:
                reply(0xA5, voltage, voltage >> 8, 0, 0);
                return;
            case 0xA6:
                queueCurrents((int) le(c, 2, 2), (int) le(c, 4, 2));
                return;
            case 0xA9:
                reply(0xA9, state(), (uptime() - WARM_UP > LIFE ? 0x10 : 0) | (detached ? 0x02 : 0), references.size(), 0);
                return;
            case 0xAB:
                reply(0xAB, version[2], version[1], version[0], 0);
                return;
            case 0xAD:
                reply(0xAD, limits[0], limits[1], limits[2], limits[3]);
                return;
            case 0xAE:
                System.arraycopy(c, 2, limits, 0, 4);
                reply(0xAE, 0xAE, 0, 0, 0);
                return;
            case 0xB1:
                reply32(0xB1, Math.max(0, uptime() - WARM_UP) / 1000);
                return;
            case 0xB2:
                reply32(0xB2, uptime() / 1000);
                return;
            case 0xC1:
                references.clear();
                for (int i = 0; i < c[3]; i++) {
                    references.add(new long[]{c[4 + i * 5] & 0xff, le(c, 5 + i * 5, 4)});
                }
                reply(0xAE, 0xC1, references.size(), 0, 0);
                return;
            case 0xC2: {
                int n = references.size();
                byte[] p = new byte[5 + n * 5];
                p[0] = 0x1F;
                p[1] = (byte) 0xC1;
                p[2] = (byte) (n * 5 + 1);
                p[3] = (byte) n;
                for (int i = 0; i < n; i++) {
                    p[4 + i * 5] = (byte) references.get(i)[0];
                    putLe(p, 5 + i * 5, references.get(i)[1], 4);
                }
                p[p.length - 1] = xor(p, p.length - 1);
                send(p);
                return;
            }
            case 0x5A: // 准备升级
                reply(0x5A, 0, 0, 0, 0);
                return;
            case 0x55: // 第一次进入升级模式（应用随后断开重连），之后表示可以接收数据
                loader = true;
                reply(0x55, 0, 0, 0, 0);
                return;
            case 0x51:
                receiveChunk(c);
                return;
            default:
        }
    }

    private void receiveChunk(byte[] c) {
        int size = (int) le(c, 2, 2);
        int length = c[4] & 0xff;
        int count = (int) le(c, 5, 2);
        int index = (int) le(c, 7, 2);
        if (!loader || index < 1 || (index - 1) * FIRMWARE_CHUNK + length > size) {
            return;
        }
        if (image == null || image.length != size) {
            image = new byte[size];
        }
        System.arraycopy(c, 9, image, (index - 1) * FIRMWARE_CHUNK, length);
        reply(0x5E, index, index >> 8, 0, 0);
        if (index == count) {
            // it runs the new image after its restart: the image's first three bytes are its version
            version = new int[]{image[0] & 0xff, image[1] & 0xff, image[2] & 0xff};
            firmwareImage = image;
            image = null;
            loader = false;
        }
    }

    /** Currents start..end (end 0: up to the latest), up to 20 a packet, one packet per ack. */
    private void queueCurrents(int start, int end) {
        int latest = count();
        if (end == 0 || end > latest) {
            end = latest;
        }
        start = Math.max(start, 1);
        pending.clear();
        int from = start;
        do {
            int to = Math.min(end, from + CURRENTS_PER_PACKET - 1);
            pending.add(currents(from, to, latest));
            from = to + 1;
        } while (from <= end);
        sendNext();
    }

    private byte[] currents(int from, int to, int latest) {
        int n = Math.max(0, to - from + 1);
        int offset = version[0] * 65536 + version[1] * 256 + version[2] >= 66308 ? 2 : 0;
        byte[] p = new byte[offset + 8 + n * 2];
        p[0] = 0x1F;
        p[1] = (byte) 0xA6;
        p[2] = (byte) (p.length - 4);
        if (offset == 2) {
            putLe(p, 3, latest, 2);
        }
        putLe(p, offset + 3, from, 2);
        putLe(p, offset + 5, to, 2);
        for (int k = 0; k < n; k++) {
            putLe(p, offset + 7 + k * 2, Math.round(current(from + k) * glucoseLevel), 2);
        }
        p[p.length - 1] = xor(p, p.length - 1);
        return p;
    }

    /** 0x02 sensor warming up, 0x08 monitoring */
    private int state() {
        return uptime() < WARM_UP ? 0x02 : 0x08;
    }

    private void reply(int code, long b2, long b3, long b4, long b5) {
        byte[] p = {0x1F, (byte) code, (byte) b2, (byte) b3, (byte) b4, (byte) b5, 0};
        p[6] = xor(p, 6);
        send(p);
    }

    private void reply32(int code, long value) {
        reply(code, value, value >> 8, value >> 16, value >> 24);
    }

    private void sendNext() {
        byte[] p = pending.poll();
        if (p != null) {
            send(p);
        }
    }

    /** One packet as notifications of at most 20 bytes, in order, on the main looper. */
    private void send(byte[] packet) {
        final Link l;
        synchronized (this) {
            l = link;
        }
        if (l == null) {
            return;
        }
        radio.schedule(() -> {
            for (int at = 0; at < packet.length; at += 20) {
                final byte[] part = Arrays.copyOfRange(packet, at, Math.min(packet.length, at + 20));
                handler.post(() -> {
                    if (!shadowOf(l.gatt).isClosed()) {
                        l.notifier.setValue(part);
                        l.app.onCharacteristicChanged(l.gatt, l.notifier, part);
                    }
                });
            }
        }, LATENCY, TimeUnit.MILLISECONDS);
    }

    private static byte xor(byte[] p, int length) {
        byte x = p[0];
        for (int i = 1; i < length; i++) {
            x ^= p[i];
        }
        return x;
    }

    private static long le(byte[] p, int at, int length) {
        long v = 0;
        for (int i = length - 1; i >= 0; i--) {
            v = v * 256 + (p[at + i] & 0xff);
        }
        return v;
    }

    private static void putLe(byte[] p, int at, long value, int length) {
        for (int i = 0; i < length; i++) {
            p[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** Sits between the phone's GATT and the app's callback: what the app writes reaches the sensor. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notifier;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notifier) {
            this.gatt = gatt;
            this.app = app;
            this.notifier = notifier;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            receive(characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
