/*
 * Robolectric tests of the settings screen under the zh-CN locale. They cover the glucose unit
 * choice and how other screens follow it, the rows that open further screens, cache clearing,
 * uploading the database and logs, and logout. Every test shares one AppProcess with user "7" and
 * READ_PHONE_STATE granted. The clock.page property points at the process's server and is cleared
 * in tearDown, so no later test class sees it. Started activities are consumed one by one through
 * started(); each click has to be matched by exactly one started() call, in order.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.DatabaseHelper;
import com.lorrorix.framework.util.Md5Helper;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.service.LogTextService;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.ReferenceActions;

/** The settings screen as the main screen's menu opens it, and each of its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SettingActivityTest {
    private AppProcess process;

    @Before
    public void setUp() throws Exception {
        // A zero for AppProcess here, where the sensor tests pass 61 minutes in milliseconds.
        process = new AppProcess(0);
        shadowOf(process.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        System.setProperty("clock.page", process.server.getBaseUrl());
        UserProfile user = new UserProfile();
        // The uid "7" is also the key under which the unit test seeds ReferenceActions.ranges.
        user.setUid("7");
        process.app.setUserStore(user);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("clock.page");
        process.end();
    }

    /**
     * Takes the next started activity from the shadow app's queue and checks its class. If nothing
     * was started, getNextStartedActivity returns null and the getComponent call throws.
     */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(process.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private SettingActivity openFromMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity may start activities while it is being set up. Clearing them here means
        // started() sees only the SettingActivity that the menu click opens.
        shadowOf(process.app).clearNextStartedActivities();
        ListView menu = (ListView) main.findViewById(R.id.lv_main_right);
        // The click at position 3 (id 3) of the right-hand menu list is the entry that must open
        // SettingActivity.
        menu.performItemClick(null, 3, 3);
        return Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void glucoseUnitSwitchesAndValuesFollowIt() throws Exception {
        SettingActivity setting = openFromMainMenu();
        assertEquals("mmol/L", text(setting, R.id.tv_glucose_units));
        setting.findViewById(R.id.ll_glucose_units).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("mg/dL", text(setting, R.id.tv_glucose_units));
        assertEquals(1, process.app.getPrefs().getInt("TYPE_GLUCOSE_UNITS", 0));

        // The ranges are seeded in mmol/L for user "7". The target screen must then show them
        // converted to the new unit.
        ReferenceActions.ranges.put("7", new JSONObject().put("gaotang", "10.0")
                .put("canhou2h", "7.8").put("ditang", "4.0").put("yanzhongditang", "2.5"));
        SugarControlTargetActivity targets = Robolectric.buildActivity(SugarControlTargetActivity.class).setup().get();
        // The high threshold 10.0 must appear as 180.0mg/dL, which is 10.0 × 18. The test waits
        // because the ranges arrive asynchronously from the server.
        await(() -> text(targets, R.id.tv_gaotang).equals("180.0mg/dL"));
        // A freshly built settings screen must read mg/dL back from the prefs rather than from the
        // earlier instance.
        assertEquals("mg/dL", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.tv_glucose_units));
    }

    @Test
    public void rowsOpenMessageSettingsTestAndReview() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.ll_message_setting).performClick();
        // Each row click is followed at once by started() for it, so the queue of started
        // activities matches the clicks one to one.
        Robolectric.buildActivity(SettingMessageActivity.class, started(SettingMessageActivity.class)).setup();
        setting.findViewById(R.id.ll_test).performClick();
        Robolectric.buildActivity(TestActivity.class, started(TestActivity.class)).setup();
        setting.findViewById(R.id.ll_review).performClick();
        Robolectric.buildActivity(ReviewActivity.class, started(ReviewActivity.class)).setup();
    }

    @Test
    public void clearCacheEmptiesTheCacheAndItsSize() throws Exception {
        File cached = new File(process.app.getCacheDir(), "img.jpg");
        // 2048 zero bytes: the size row must show them as 2048 / 1024 = "2.00KB".
        Files.write(cached.toPath(), new byte[2048]);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("2.00KB", text(setting, R.id.tv_size));
        setting.findViewById(R.id.ll_clear_cache).performClick();
        assertFalse(cached.exists());
        // After clearing, the size row is empty rather than showing a zero size.
        assertEquals("", text(setting, R.id.tv_size));
    }

    @Test
    public void uploadsTheDatabaseAndTheLogsToTheLogServer() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Opening and closing a writable database creates ucom.db on disk, fully written, before
        // the upload reads it.
        new DatabaseHelper(setting).getWritableDatabase().close();
        File db = setting.getDatabasePath("ucom.db");
        setting.findViewById(R.id.ll_up_data_base).performClick();
        // A dialog shows while the upload runs. The test waits for it to close before checking the
        // server.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The server keys stored uploads by the file's MD5, so the bytes it received must equal
        // the bytes of the database on disk.
        assertArrayEquals(Files.readAllBytes(db.toPath()), process.server.uploadedFiles.get(Md5Helper.hashFile(db)));

        // the log file of the service the app started, with the sensor connection's lines in it
        Intent logging;
        // Other services the app started earlier are skipped until LogTextService comes up. If it
        // never started, the queue returns null and the loop throws.
        do {
            logging = shadowOf(process.app).getNextStartedService();
        } while (!LogTextService.class.getName().equals(logging.getComponent().getClassName()));
        // The service is only created, not destroyed, so it keeps writing log lines until the
        // upload has finished.
        ServiceController<LogTextService> service = Robolectric.buildService(LogTextService.class, logging).create();
        process.connect();
        // A connection made while the log service runs puts the BLE manager's lines into the log
        // file.
        await(() -> process.app.getBleManager().isActive());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "LogText/" + setting.getPackageName()).listFiles();
        // There must be exactly one log file, so logs[0] is the one the upload has to carry.
        assertEquals(1, logs.length);
        setting.findViewById(R.id.ll_up_log).performClick();
        // The upload is done once the "上传成功" toast appears.
        await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        service.destroy();
        String md5 = null;
        // uploadedNames maps MD5 to file name. The loop finds the MD5 of the upload whose name
        // matches the log file, and the last match wins. md5 stays null if there is none.
        for (Map.Entry<String, String> uploaded : process.server.uploadedNames.entrySet()) {
            if (uploaded.getValue().equals(logs[0].getName())) {
                md5 = uploaded.getKey();
            }
        }
        // The uploaded log must hold the connection's lines, recognised by the ">>>>BGManager>>>>"
        // marker.
        assertTrue(new String(process.server.uploadedFiles.get(md5), "UTF-8").contains(">>>>BGManager>>>>"));
    }

    @Test
    public void logoutClearsTheUserAndOpensTheWelcomeScreen() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.ll_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the confirm button runs only once the main looper is idled. Without this
        // step the logout checks would run too early.
        shadowOf(Looper.getMainLooper()).idle();

        // Logout must clear the uid both in the in-memory store and in the saved prefs.
        assertEquals("", process.app.getUserStore().getUid());
        assertEquals("", UserProfile.loadFromPrefs(process.app).getUid());
        Robolectric.buildActivity(WellcomeViewPagerActivity.class, started(WellcomeViewPagerActivity.class)).setup();
        assertTrue(setting.isFinishing());
    }
}
