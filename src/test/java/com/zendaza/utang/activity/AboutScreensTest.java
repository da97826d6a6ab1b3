/*
 * Exercises the About, feedback and help screens in the zh-rCN locale, each test on a fresh
 * AppProcess. Its ApiServer settings decide the update offer, and the server records the feedback
 * it is sent. Screens are built directly with Robolectric and driven by clicks. Results are read
 * from the next started intent, the latest dialog, a WebView's last loaded URL or the server.
 * Sensor values appear only after process.connect has brought the serial, so the test that needs
 * them waits for it before building the screen.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendaza.utang.AppProcess;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AboutScreensTest {
    private AppProcess process;

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(61 * 60 * 1000L);
        // Granted before any screen is built.
        shadowOf(process.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /**
     * Casts without a check, so an id whose view is not a TextView throws ClassCastException.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionsBatteryAndRunningTime() {
        process.connect();
        // Device version, running time and battery time need the connected sensor, which is known
        // once the serial "0A17-" plus SERIAL is reported.
        await(() -> ("0A17-" + GlucoseSensor.SERIAL).equals(process.app.getBleManager().getDeviceSerial()));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("血糖  V1.0", text(about, R.id.tv_version));
        assertEquals("1.3.4", text(about, R.id.tv_device_version));
        // Tapping the row asks the sensor, and the text fills in later, so the wait is on the
        // field being non-empty.
        about.findViewById(R.id.ll_device_running_time).performClick();
        await(() -> !text(about, R.id.tv_device_running_time).isEmpty());
        // the sensor has been running for 61 minutes
        assertTrue(text(about, R.id.tv_device_running_time), text(about, R.id.tv_device_running_time).startsWith("0D 01:0"));
        about.findViewById(R.id.ll_device_battery_time).performClick();
        await(() -> !text(about, R.id.tv_device_battery_time).isEmpty());
        // Only the format, days D hh:mm:ss, is checked, since the battery value comes from the
        // sensor.
        assertTrue(text(about, R.id.tv_device_battery_time).matches("\\d+D \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aboutOpensPagesShareFeedbackAndIntroduction() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.tv_normal_problem).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        // The row starts WebpageView with the page in the "URL" extra, and building the screen
        // from that intent must load the same URL.
        assertEquals("file:///android_asset/commonProblemList.html", page.getStringExtra("URL"));
        WebpageView view = Robolectric.buildActivity(WebpageView.class, page).setup().get();
        assertEquals(page.getStringExtra("URL"), shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
        about.findViewById(R.id.ll_firmware_version).performClick();
        assertEquals("file:///android_asset/upgrade_guide/zh/index.html", shadowOf(about).getNextStartedActivity().getStringExtra("URL"));
        // AssetManager.open throws IOException for a missing file, so opening each page proves it
        // ships with the app, the English upgrade guide included.
        for (String asset : new String[]{"commonProblemList.html", "clause.html", "upgrade_guide/zh/index.html", "upgrade_guide/en/index.html"}) {
            process.app.getAssets().open(asset).close();
        }

        about.findViewById(R.id.tv_clause).performClick();
        // getLatestDialog returns the last dialog shown, so each check must directly follow its
        // own click.
        Dialog clause = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/clause.html", shadowOf((WebView) clause.findViewById(R.id.webView_hint)).getLastLoadedUrl());
        clause.findViewById(R.id.iv_close).performClick();
        // The close icon must dismiss the dialog.
        assertFalse(clause.isShowing());

        about.findViewById(R.id.tv_introduce).performClick();
        Dialog intro = ShadowDialog.getLatestDialog();
        // The introduction dialog's message must be AppInfoUtil.getUpdateInfo.
        assertEquals(AppInfoUtil.getUpdateInfo(process.app), ((TextView) intro.findViewById(android.R.id.message)).getText().toString());
        intro.dismiss();

        about.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The chooser wraps the actual share intent in EXTRA_INTENT; its text must end with the
        // app's download page link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app.sample.example/app/down_xt.html"));

        about.findViewById(R.id.tv_feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closedAboutLeavesNoListenerWithTheSensorManager() throws Exception {
        // Reads the manager's private connectStateListeners list by reflection; equal counts
        // before and after show that a created and destroyed About screen removes every listener
        // it added.
        java.util.List<?> listeners = (java.util.List<?>) AppProcess.field(
                com.jalmenex.monitor.app.core.calc.BloodGlucoseManager.class, "connectStateListeners").get(process.app.getBleManager());
        int before = listeners.size();
        Robolectric.buildActivity(AboutActivity.class).setup().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void updateCheckOffersTheNewBuildAndDownloadsIt() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_check_update).performClick();
        // The offer arrives after the server answers, so the wait is on the latest dialog being a
        // support AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复已知问题", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the download is queued before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) process.app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The download id is read back from the app's preferences; it is -1 if it was never
        // stored, and then no request would match.
        long id = process.app.getPrefs().getLong("download_id", -1);
        // The request URI must be the downloadUrl from the server's app version settings.
        assertEquals(process.server.settings.appVersion.getString("downloadUrl"),
                shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
    }

    @Test
    public void declinedForcedUpdateExitsTheApp() throws Exception {
        // Changes the server's app version settings so that this offer must be one whose decline
        // leaves the app.
        process.server.settings.appVersion.put("is_qiangzhi", 1).put("qiangzhi_versionCode", 2);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.tv_check_update).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();

        offer.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent home = shadowOf(process.app).getNextStartedActivity();
        // Leaving the app shows up as a started intent with the HOME category.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void feedbackIsSent() throws Exception {
        com.zendaza.utang.model.UserProfile user = new com.zendaza.utang.model.UserProfile();
        user.setUid("7");
        // The stored uid must come back as the feedback's userid.
        process.app.setUserStore(user);
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.feedback_publish).performClick();
        await(feedback::isFinishing);

        // The server keeps received feedback in order, so the first entry is this one.
        JSONObject sent = process.server.settings.feedback.get(0);
        assertEquals("7", sent.getString("userid"));
        assertEquals("希望增加夜间模式", sent.getString("content"));
    }

    @Test
    public void backClosesTheFeedbackSpinner() {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("x");
        feedback.findViewById(R.id.feedback_publish).performClick();
        // Taken right after the click, before the looper runs, so the spinner is still showing.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        // A back key press sent to the dialog itself must dismiss it.
        spinner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(spinner.isShowing());
    }

    @Test
    public void failedFeedbackClosesTheSpinner() {
        // With the server stopped the request fails; the spinner must still close, and the screen
        // must stay open.
        process.server.stop();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("x");
        feedback.findViewById(R.id.feedback_publish).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        await(() -> !spinner.isShowing());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void helpPagesFollowTheTabs() throws Exception {
        InstructionsActivity help = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        WebView web = (WebView) help.findViewById(R.id.wb_instructions);
        // The first tab's page loads on create.
        assertEquals("file:///android_asset/help/usage.html", shadowOf(web).getLastLoadedUrl());

        help.findViewById(R.id.rb_help_2).performClick();
        assertEquals("file:///android_asset/help/app.html", shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.rb_help_1).performClick();
        assertEquals("file:///android_asset/help/usage.html", shadowOf(web).getLastLoadedUrl());
        // These help pages, the English ones included, must all be in the assets, since open
        // throws if one is missing.
        for (String asset : new String[]{"usage.html", "usage-en.html", "app.html", "app-en.html"}) {
            assertNotNull(process.app.getAssets().open("help/" + asset));
        }
    }
}
