/*
 * Robolectric tests, under the zh-CN locale, of the screens that lead to the main screen: log in,
 * registration by phone or e-mail, and editing personal data with an avatar upload. Every test
 * gets a fresh AppProcess and an AccountActions bound to its server, which records accounts,
 * verification codes and avatars. Tests then check that record directly. Screens are opened
 * through open(), which keeps each controller so tearDown can pause, stop and destroy them before
 * ending the process. Results that depend on server replies are awaited, not read at once, because
 * the replies arrive asynchronously.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zendaza.utang.AppProcess;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.finalteam.galleryfinal.PhotoSelectActivity;
import standin.AccountActions;

/** Log in, register and personal data: the screens that lead to the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SignInTest {
    /**
     * An 11-digit phone number, used as the account name in the phone tests.
     */
    private static final String MOBILE = "13800000000";
    private AppProcess process;
    private AccountActions accounts;
    /**
     * Every controller built by open(). tearDown walks this list so no screen outlives its
     * process.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(0);
        accounts = AccountActions.of(process.server);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        process.end();
    }

    /**
     * The intent may be null for screens opened directly. An intent taken from awaitStarted
     * carries the extras the starting screen put in it.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Starts happen only after an asynchronous reply, so the method waits with peek, which leaves
     * the intent queued. get then consumes the intent and checks its class.
     */
    private Intent awaitStarted(Class<?> type) {
        await(() -> shadowOf(process.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(process.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text would also satisfy
     * the wait.
     */
    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private LoginActivity typeLogin(String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.et_index_user, MOBILE);
        type(login, R.id.et_index_password, password);
        // The go button must already be enabled with both the user and password fields filled.
        // Otherwise the click would do nothing.
        assertTrue(login.findViewById(R.id.btn_index_go).isEnabled());
        login.findViewById(R.id.btn_index_go).performClick();
        return login;
    }

    @Test
    public void logInStoresTheUserAndOpensTheMainScreen() throws Exception {
        // addAccount returns the uid the server gave the new account. After log in, the store and
        // prefs must hold that uid.
        String uid = accounts.addAccount(MOBILE, "secret1");
        LoginActivity login = typeLogin("secret1");
        awaitStarted(MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(uid, process.app.getUserStore().getUid());
        UserProfile stored = UserProfile.loadFromPrefs(process.app);
        assertEquals(uid, stored.getUid());
        assertEquals(MOBILE, stored.getUsername());
    }

    @Test
    public void logInRefusesAWrongPassword() throws Exception {
        accounts.addAccount(MOBILE, "secret1");
        LoginActivity login = typeLogin("secret2");
        // A wrong password must only raise the "用户名或密码错误" toast. The screen stays open, nothing is
        // started and the uid stays empty.
        awaitToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(process.app).getNextStartedActivity());
        assertEquals("", process.app.getUserStore().getUid());
    }

    /**
     * Reaches registration from the log in screen's link. A code is requested for the account, and
     * the tips row must become visible and the get-code button disabled once the request is sent.
     */
    private RegisteredActivity requestCode(String account) {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_registered).performClick();
        RegisteredActivity register = open(RegisteredActivity.class, awaitStarted(RegisteredActivity.class));
        type(register, R.id.et_index_user, account);
        register.findViewById(R.id.btn_get_code).performClick();
        await(() -> register.findViewById(R.id.ll_tips).getVisibility() == View.VISIBLE);
        assertFalse(register.findViewById(R.id.btn_get_code).isEnabled());
        return register;
    }

    /**
     * The password is always "secret1". Go stays disabled with the code and password filled until
     * the clause checkbox is ticked, and only that tick enables it.
     */
    private void fillIn(RegisteredActivity register, String code) {
        type(register, R.id.et_index_code, code);
        type(register, R.id.et_index_password, "secret1");
        assertFalse(register.findViewById(R.id.btn_index_go).isEnabled());
        register.findViewById(R.id.cb_clause).performClick();
        assertTrue(register.findViewById(R.id.btn_index_go).isEnabled());
        register.findViewById(R.id.btn_index_go).performClick();
    }

    @Test
    public void registerByPhoneWithTheTermsLandsOnTheMainScreenLoggedIn() {
        RegisteredActivity register = requestCode(MOBILE);
        assertEquals(register.getString(R.string.phone_codes),
                ((TextView) register.findViewById(R.id.tv_tips)).getText().toString());

        // The terms dialog loads the clause page in its WebView, and its close icon must dismiss
        // it before registration goes on.
        register.findViewById(R.id.tv_clause).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("file:///android_asset/clause.html",
                shadowOf((WebView) terms.findViewById(R.id.webView_hint)).getLastLoadedUrl());
        terms.findViewById(R.id.iv_close).performClick();
        assertFalse(terms.isShowing());

        // The code the server generated for MOBILE. Submitting it must register, log in and open
        // the main screen.
        fillIn(register, accounts.codes.get(MOBILE));
        awaitStarted(MainActivity.class);
        assertTrue(register.isFinishing());
        String uid = process.app.getUserStore().getUid();
        // The server-side account's mem_username must be the phone number itself.
        assertEquals(MOBILE, accounts.accounts.get(uid).optString("mem_username"));
        assertEquals(MOBILE, UserProfile.loadFromPrefs(process.app).getUsername());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerByEmailWithAHyphen() {
        // An e-mail with a hyphen, so account parsing must accept '-' in the name. The tips row
        // must show the mailbox message instead of the phone one.
        String email = "li-ming@example.com";
        RegisteredActivity register = requestCode(email);
        assertEquals(register.getString(R.string.verification_code_has_been_sent_to_your_mailbox),
                ((TextView) register.findViewById(R.id.tv_tips)).getText().toString());
        fillIn(register, accounts.codes.get(email));
        awaitStarted(MainActivity.class);
        assertEquals(email, process.app.getUserStore().getUsername());
    }

    @Test
    public void registerRefusesAWrongCodeAndAnEmptyAccount() {
        // With an empty account, get-code must only show the please_enter_email toast and leave
        // the button enabled.
        RegisteredActivity empty = open(RegisteredActivity.class, null);
        empty.findViewById(R.id.btn_get_code).performClick();
        assertEquals(empty.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.findViewById(R.id.btn_get_code).isEnabled());

        RegisteredActivity register = requestCode(MOBILE);
        String code = accounts.codes.get(MOBILE);
        // Always a wrong code: if the real code is "000000" the test sends "111111", otherwise
        // "000000".
        fillIn(register, code.equals("000000") ? "111111" : "000000");
        awaitToast("验证码错误");
        // After the refusal the progress dialog is closed, the screen stays open, nothing is
        // started and no account exists on the server.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(register.isFinishing());
        assertNull(shadowOf(process.app).getNextStartedActivity());
        assertTrue(accounts.accounts.isEmpty());
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The edit dialog's field is found by walking the dialog's view tree, so the test relies only
     * on the dialog holding one EditText.
     */
    private static void enter(PersonalDataActivity screen, int row, String text) {
        screen.findViewById(row).performClick();
        AlertDialog dialog = latestAlert();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editPersonalDataWithAnAvatarFromTheAlbumAndUploadIt() throws Exception {
        String uid = accounts.addAccount(MOBILE, "secret1");
        // Server-side profile data for the account, which the screen must load and show.
        // tnb_leixing 3 is read back on screen as the third type string.
        accounts.accounts.get(uid).put("mem_name", "小李").put("mem_birth", "1980-05-06").put("tnb_leixing", 3)
                .put("tnb_shijian", "2010").put("men_shengao", "170");
        UserProfile user = new UserProfile();
        user.setUid(uid);
        process.app.setUserStore(user);

        PersonalDataActivity screen = open(PersonalDataActivity.class, null);
        TextView name = screen.findViewById(R.id.tv_name);
        // The profile arrives from the server asynchronously, so the name is awaited before the
        // other rows are read.
        await(() -> name.getText().toString().equals("小李"));
        assertEquals("1980-05-06", ((TextView) screen.findViewById(R.id.tv_age)).getText().toString());
        assertEquals("170cm", ((TextView) screen.findViewById(R.id.tv_height)).getText().toString());
        // Type 3 from the server must show as the mipcacaptureactivity_text3 string.
        assertEquals(screen.getString(R.string.mipcacaptureactivity_text3),
                ((TextView) screen.findViewById(R.id.tv_type)).getText().toString());
        // the type is kept 1-based, as it is saved
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(process.app).getString("diabetes_type", ""));

        enter(screen, R.id.ll_name, "李明");
        screen.findViewById(R.id.ll_age).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based in updateDate, so (1979, 0, 2) must be saved as "1979-01-02".
        date.updateDate(1979, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing female must be saved as mem_sex "0".
        screen.findViewById(R.id.rb_female).performClick();
        enter(screen, R.id.ll_height, "172");
        enter(screen, R.id.ll_weight, "65");
        screen.findViewById(R.id.ll_type).performClick();
        // List position 3 is 0-based, and the type is saved 1-based, so it ends up as tnb_leixing
        // "4".
        shadowOf(latestAlert().getListView()).performItemClick(3);
        screen.findViewById(R.id.ll_particular_year).performClick();
        AlertDialog year = latestAlert();
        ((NumberPicker) year.findViewById(R.id.np_left)).setValue(2015);
        year.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the avatar: album, a picture picked there
        File picture = new File(process.app.getFilesDir(), "face.jpg");
        // A seven-byte file. The server must receive exactly these bytes as the avatar.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        screen.findViewById(R.id.iv_headpic).performClick();
        ListView items = latestAlert().getListView();
        // The first item of the avatar dialog must open the album screen, PhotoSelectActivity.
        shadowOf(items).performItemClick(0);
        PhotoSelectActivity album = open(PhotoSelectActivity.class, awaitStarted(PhotoSelectActivity.class));
        // The album asks for a picture with ACTION_PICK for a result. The test answers RESULT_OK
        // with the file's Uri, as a picker would.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        screen.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen only after the uploads, so the test waits for finishing
        // before reading the server.
        await(screen::isFinishing);
        JSONObject account = accounts.accounts.get(uid);
        assertEquals("李明", account.getString("mem_name"));
        assertEquals("1979-01-02", account.getString("mem_birth"));
        assertEquals("0", account.getString("mem_sex"));
        assertEquals("172", account.getString("men_shengao"));
        assertEquals("65", account.getString("men_tizhong"));
        assertEquals("4", account.getString("tnb_leixing"));
        assertEquals("2015", account.getString("tnb_shijian"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), accounts.avatars.get(uid));
        assertEquals("李明", process.app.getUserStore().getName());
        // The local store must take mem_headpic as the server recorded it after the avatar upload.
        assertEquals(account.getString("mem_headpic"), process.app.getUserStore().getHeadpic());
    }
}
