/*
 * Checks device and settings tools: the message switches, the firmware upgrade screen, the debug
 * panel's commands, logout and the app's services. The sensor, the server settings and the app all
 * come from AppProcess. Tests read their results from shared preferences, from process.sensor and
 * process.server, from the app's SQLite database, from Robolectric's record of started and stopped
 * services, and from System.out. dialogMessage and command turn the latest dialog and the debug
 * grid into something a polling await can test without null checks. Firmware tests set the
 * sensor's version and the server's offered version and image before opening the screen that reads
 * them.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.d.a.a.a.sensordb.DatabaseHelper;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.debugging.DebugActivity;
import com.zendaza.utang.service.BLEService;
import com.zendaza.utang.service.LogTextService;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DeviceToolsTest {
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(61 * 60 * 1000L);
        // Granted up front, for every test, before any screen or service is created.
        shadowOf(process.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    @Test
    public void messageSwitchesKeepTheirOwnKeys() {
        // Each row flips its own preference key, and another screen instance must read the same
        // keys back.
        SettingMessageActivity settings = Robolectric.buildActivity(SettingMessageActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(process.app);
        settings.findViewById(R.id.ll_mutell_mute).performClick();
        settings.findViewById(R.id.ll_not_disturb).performClick();

        // Every default is the opposite of the expected value, so an absent key fails the
        // assertion. upload_real_time is true here without having been tapped.
        assertTrue(prefs.getBoolean("mode_mute", false));
        assertTrue(prefs.getBoolean("upload_real_time", false));
        assertFalse(prefs.getBoolean("mode_not_disturb", true));
        settings.findViewById(R.id.ll_real_time).performClick();
        settings.findViewById(R.id.ll_receive).performClick();
        assertFalse(prefs.getBoolean("upload_real_time", true));
        assertFalse(prefs.getBoolean("msg_receive_push", true));
        assertTrue(prefs.getBoolean("mode_mute", false));

        SettingMessageActivity again = Robolectric.buildActivity(SettingMessageActivity.class).setup().get();
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.sw_mute)).isChecked());
        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.sw_real_time)).isChecked());
    }

    /**
     * Returns "" when there is no dialog, it is not showing, or it has no message view, so await
     * predicates can call equals or startsWith safely.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void firmwareUpgradeWritesTheServedImageAndReports() throws Exception {
        // The sensor reports 1.3.2 and the server offers 1.5.2, so an upgrade is due.
        process.sensor.setVersion(1, 3, 2);
        process.server.settings.firmwareVersion = "1.5.2";
        UpdateFirmwareActivity upgrade = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
        upgrade.findViewById(R.id.btn_review_start).performClick();
        await(() -> process.sensor.getFirmwareImage() != null);
        // The sensor holds exactly the bytes the server served.
        assertArrayEquals(process.server.settings.firmwareImage, process.sensor.getFirmwareImage());

        // the sensor restarts on the new image, the app reconnects and reads its version
        await(() -> dialogMessage().startsWith(upgrade.getString(R.string.It_has_been_upgraded_to)));
        assertTrue(dialogMessage(), dialogMessage().contains("1.5.2"));
        // The first report logged on the server records success and the target version.
        JSONObject log = process.server.settings.firmwareLogs.get(0);
        assertEquals("success", log.getString("opt_status"));
        assertEquals("1.5.2", log.getString("to_firmware_version"));
        assertFalse(upgrade.findViewById(R.id.iv_review_indicator6).isEnabled());
    }

    @Test
    public void firmwareUpgradeFailureIsReportedAsFailure() throws Exception {
        UpdateFirmwareActivity upgrade = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
        // the link to the sensor fails
        process.app.getBleManager().getBleDevice().getResponder().onProgress(1209);
        await(() -> !process.server.settings.firmwareLogs.isEmpty());
        assertEquals("failure", process.server.settings.firmwareLogs.get(0).getString("opt_status"));
        await(() -> dialogMessage().equals(upgrade.getString(R.string.update_failed)));
    }

    @Test
    public void firmwareDownloadNotFoundIsReportedAndNothingIsWritten() throws Exception {
        // The server then cannot find the image, so the sensor's image must stay null.
        process.server.settings.firmwareMissing = true;
        UpdateFirmwareActivity upgrade = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
        upgrade.findViewById(R.id.btn_review_start).performClick();
        await(() -> dialogMessage().equals(upgrade.getString(R.string.update_failed)));
        assertNull(process.sensor.getFirmwareImage());
    }

    /**
     * Builds each grid item through the adapter instead of using laid-out children, and matches
     * tv_item's text. Fails with the title if no item matches.
     */
    private static View command(DebugActivity debug, String title) {
        GridView grid = (GridView) debug.findViewById(R.id.gv_command);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, grid);
            if (title.equals(((TextView) item.findViewById(R.id.tv_item)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void debugPanelSendsCommandsAndResetsTheDatabase() throws Exception {
        process.connect();
        // The debug commands go to the connected device, so the test waits until the manager
        // reports KEY as its serial.
        await(() -> KEY.equals(process.app.getBleManager().getDeviceSerial()));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();

        // running time: the reply goes to the app's running-time report
        command(debug, "获取运行时间").performClick();
        await(() -> process.server.sensorLife.containsKey(KEY));
        // 61 * 60 = 3660 s, within 60, matches the 61 minutes AppProcess was built with.
        assertEquals(61 * 60, process.server.sensorLife.get(KEY).getLong("life"), 60);

        SQLiteDatabase db = new DatabaseHelper(process.app).getWritableDatabase();
        // Two user_record rows of types 3 and 11 for user 7. After the delete command only type 11
        // remains.
        for (int type : new int[]{3, 11}) {
            ContentValues row = new ContentValues();
            row.put("user_id", 7);
            row.put("type", type);
            row.put("behavior", "{}");
            row.put("uniqueness_id", "u" + type);
            db.insert("user_record", null, row);
        }
        // One reading marked uploaded, with isupdate 1. The reset command must set it back to 0.
        ContentValues reading = new ContentValues();
        reading.put("user_id", 7);
        reading.put("serial_num", 1000);
        reading.put("eletricity", 10.0);
        reading.put("reference", 0.0);
        reading.put("bloodglucose", 5.0);
        reading.put("timestamp", 0);
        reading.put("sensor_id", KEY);
        reading.put("launcher_id", "XTCGM");
        reading.put("isupdate", 1);
        db.insert("bg_record_assistant", null, reading);

        command(debug, "重置上传").performClick();
        command(debug, "删除用户行为记录").performClick();
        // Try-with-resources closes each cursor even when an assertion fails.
        try (Cursor c = db.rawQuery("SELECT isupdate FROM bg_record_assistant WHERE serial_num = 1000", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        try (Cursor c = db.rawQuery("SELECT type FROM user_record", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(11, c.getInt(0));
        }
    }

    @Test
    public void debugTcpTestPrintsFramesAndEndsWhenThePeerCloses() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The real stream is restored in finally, so a failure does not leave System.out captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 picks a free port. The backlog is 1, bound to loopback only.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The panel's TCP test connects to the host and port given by these properties, here
            // the local ServerSocket.
            System.setProperty("debug.peer.host", "127.0.0.1");
            System.setProperty("debug.peer.port", String.valueOf(peer.getLocalPort()));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            command(debug, "TCP客户端测试").performClick();
            // Both 10-second timeouts make a stuck exchange fail the test instead of hanging it.
            peer.setSoTimeout(10000);
            try (Socket socket = peer.accept()) {
                OutputStream os = socket.getOutputStream();
                // A length byte of 5 followed by the five bytes of hello. Shutting down output
                // then ends the stream on the app's side.
                os.write(new byte[]{5, 'h', 'e', 'l', 'l', 'o'});
                os.flush();
                socket.shutdownOutput();
                socket.setSoTimeout(10000);
                // the app closes its end once the stream has ended
                InputStream in = socket.getInputStream();
                // -1 shows the app closed its end after seeing the stream end.
                assertEquals(-1, in.read());
            }
        } finally {
            System.setOut(out);
            System.clearProperty("debug.peer.host");
            System.clearProperty("debug.peer.port");
        }
        assertTrue(printed.toString("UTF-8").contains("hello"));
    }

    @Test
    public void logoutClearsTheStoredUser() {
        com.zendaza.utang.model.UserProfile user = new com.zendaza.utang.model.UserProfile();
        user.setUid("7");
        process.app.setUserStore(user);
        process.app.logout();

        // The uid is cleared both in memory and in the saved preferences.
        assertEquals("", process.app.getUserStore().getUid());
        assertEquals("", com.zendaza.utang.model.UserProfile.loadFromPrefs(process.app).getUid());
    }

    @Test
    public void bleServiceStartsTheKernelInTheForeground() {
        ServiceController<BLEService> ble = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
        // The service goes to the foreground with notification id 3394.
        assertEquals(3394, shadowOf(ble.get()).getLastForegroundNotificationId());
        shadowOf(process.app).getNextStartedService(); // the app's own upload and log services
        shadowOf(process.app).getNextStartedService();
        // The third started service must be KernelService, and it must also go to the foreground.
        android.content.Intent started = shadowOf(process.app).getNextStartedService();
        assertEquals(BLEService.KernelService.class.getName(), started.getComponent().getClassName());

        ServiceController<BLEService.KernelService> kernel = Robolectric.buildService(BLEService.KernelService.class, started).create().startCommand(0, 1);
        assertEquals(3394, shadowOf(kernel.get()).getLastForegroundNotificationId());
        // BLEService is stopped once the kernel service has started.
        assertEquals(BLEService.class.getName(), shadowOf(process.app).getNextStoppedService().getComponent().getClassName());
    }

    /** Slip: a kernel service restarted in a process without BLEService stayed in the background. */
    @Test
    public void restartedKernelServiceRunsInTheForeground() {
        ServiceController<BLEService.KernelService> kernel = Robolectric.buildService(BLEService.KernelService.class).create().startCommand(0, 1);
        assertEquals(3394, shadowOf(kernel.get()).getLastForegroundNotificationId());
    }

    @Test
    public void logTextServiceWritesTheLogToAFile() throws Exception {
        // Created only, not started.
        ServiceController<LogTextService> service = Robolectric.buildService(LogTextService.class).create();
        // The message must reach a file under LogText/<package> in external storage, in the form
        // >>>>tag>>>>message.
        LogHelper.info("BGManager", "连接蓝牙设备成功");
        File dir = new File(Environment.getExternalStorageDirectory(), "LogText/" + process.app.getPackageName());
        await(() -> {
            File[] files = dir.listFiles();
            try {
                // Exactly one file must exist, holding the logged line.
                return files != null && files.length == 1
                        && new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains(">>>>BGManager>>>>连接蓝牙设备成功");
            } catch (Exception e) {
                // A read error fails the test at once instead of being retried by await.
                throw new AssertionError(e);
            }
        });
        service.destroy();
    }
}
