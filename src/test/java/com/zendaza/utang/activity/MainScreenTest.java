/*
 * Drives the app from launch to the main screen. AppStart sends a fresh install to the welcome
 * guide, a stored user to MainActivity, and a stored legacy versionCode back to the guide with the
 * user cleared. The login test registers an account on the process's server before logging in
 * through LoginActivity. The main-screen tests cover the pager, its buttons and menu rows, the
 * permission prompt and its settings dialog, the update dialog and leaving with back. Each step
 * reads the started intent through nextScreen, and the next activity is built fresh.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.MainLeftFragment;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.AccountActions;

/** The app's start and the main screen: AppStart, the welcome guide, MainActivity and its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MainScreenTest {
    private AppProcess process;

    @Before
    public void setUp() throws Exception {
        // Built with one hour in milliseconds (3,600,000).
        process = new AppProcess(60 * 60 * 1000L);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private static void idle() {
        // The main looper's clock moves 2 seconds ahead, so posts delayed by up to 2 seconds have
        // run before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String nextScreen() {
        // Read from the application's queue so that starts made by any activity are seen; each
        // call removes the intent it returns.
        Intent next = shadowOf(process.app).getNextStartedActivity();
        // Explicit intents give their class name, and implicit ones such as the chooser or the
        // home intent give their action; null means nothing was started.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void firstStartGoesThroughWelcomeAndLoginToMain() throws Exception {
        // The account must exist on the server before the login click sends these credentials.
        AccountActions.of(process.server).addAccount("13800000000", "123456");
        Robolectric.buildActivity(AppStart.class).setup();
        idle();
        assertEquals(WellcomeViewPagerActivity.class.getName(), nextScreen());
        WellcomeViewPagerActivity guide = Robolectric.buildActivity(WellcomeViewPagerActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.vp_wellcome)).setCurrentItem(2);
        // Page index 2, the guide's third page, is made current before btn_start is clicked.
        guide.findViewById(R.id.btn_start).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_index_user)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_index_password)).setText("123456");
        login.findViewById(R.id.btn_index_go).performClick();
        // Login finishes itself once it has an answer, so its start of MainActivity is only
        // checked after that.
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextScreen());
        // A non-empty uid shows the login result was kept in the user store.
        assertTrue(!process.app.getUserStore().getUid().isEmpty());
    }

    @Test
    public void loggedInUserStartsOnMainScreen() {
        UserProfile user = new UserProfile();
        user.setUid("1001");
        // A stored uid makes AppStart skip both the guide and the login screen.
        process.app.setUserStore(user);
        Robolectric.buildActivity(AppStart.class).setup();
        idle();
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    @Test
    public void upgradeFromLegacyVersionClearsTheStoredUserAndWelcomes() {
        UserProfile user = new UserProfile();
        user.setUid("1001");
        process.app.setUserStore(user);
        // commit() writes synchronously, so AppStart reads the value during setup.
        process.app.getPrefs().edit().putString("versionCode", "2068").commit();
        Robolectric.buildActivity(AppStart.class).setup();
        idle();
        assertEquals(WellcomeViewPagerActivity.class.getName(), nextScreen());
        // The profile is reloaded from the prefs, and its uid is now empty.
        assertEquals("", UserProfile.loadFromPrefs(process.app).getUid());
    }

    @Test
    public void mainScreenPagesMenuAndButtons() {
        MainActivity main = openMain();
        // the phone's clock was checked against the clock page's date
        await(process.app::isTimeCalibrated);
        ViewPager pager = main.findViewById(R.id.vp_main);
        // Fragment 0 of the pager is the left page.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof MainLeftFragment);
        main.findViewById(R.id.btn_cloud).performClick();
        assertEquals(CloudActivity.class.getName(), nextScreen());
        main.findViewById(R.id.btn_help).performClick();
        assertEquals(InstructionsActivity.class.getName(), nextScreen());

        pager.setCurrentItem(1);
        idle();
        // While page 1 shows, iv_tag_2 is disabled.
        assertTrue(!main.findViewById(R.id.iv_tag_2).isEnabled());
        ListView menu = main.findViewById(R.id.lv_main_right);
        String[] expected = {NewPatientKnowledgeActivity.class.getName(), Intent.ACTION_CHOOSER,
                WearerActivity.class.getName(), SettingActivity.class.getName()};
        String[] opened = new String[4];
        for (int row = 0; row < 4; row++) {
            // Each click starts one screen, which is read at once so that opened[row] lines up
            // with expected[row]. Row 1 starts a chooser, which has an action but no component.
            menu.performItemClick(menu.getChildAt(row), row, row);
            opened[row] = nextScreen();
        }
        assertArrayEquals(expected, opened);

        // the menu page's view made again (a pager leaving and coming back to it): still four rows
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":1");
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertEquals(4, ((ListView) main.findViewById(R.id.lv_main_right)).getAdapter().getCount());
    }

    @Test
    public void permissionsAreAskedThenSettingsOfferedAndRefusalExits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // a fresh install: the system prompt asks for the five permissions
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Five permissions are asked for, with CAMERA first.
        assertEquals(5, asked.length);
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        // refused for good (no rationale after asking): the dialog that leads to the settings
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button refuses, and the app goes to the home screen, seen here as an
        // ACTION_MAIN intent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_MAIN, nextScreen());
    }

    @Test
    public void updateCheckOnStartOffersTheNewVersion() {
        openMain();
        // The update check answers after start, so the test waits until the latest dialog is an
        // AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message is the release note served for the newer version.
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backAsksToExitAndExits() {
        MainActivity main = openMain();
        // Back goes through onKeyDown, which shows the exit dialog instead of finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Here the negative button confirms leaving: the activity finishes and the home intent is
        // started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(Intent.ACTION_MAIN, nextScreen());
    }
}
