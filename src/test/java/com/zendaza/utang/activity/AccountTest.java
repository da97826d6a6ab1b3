/*
 * Drives the password recovery, password change and care binding screens under Robolectric against
 * the server that AppProcess runs in the same process. AccountActions exposes that server's
 * account state as the maps accounts, codes and careMembers, which the tests first seed and then
 * read back. Every activity is opened through open, which records its controller so tearDown can
 * take it down. A flow that starts another screen is followed by awaitStarted, and the Intent it
 * returns is then opened as a real activity, so each hop is checked on both sides. Server replies
 * come back asynchronously, so outcomes are polled with await instead of being asserted right
 * after a click.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendaza.utang.AppProcess;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.AccountActions;

/** The account screens that open from the settings and the care pages: password, care binding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AccountTest {
    /**
     * Used both as the login name and as the key under which the server files the verification
     * code in accounts.codes.
     */
    private static final String MOBILE = "13800000000";
    /**
     * Built fresh for each test in setUp, so no accounts or codes carry over from one test to the
     * next.
     */
    private AppProcess process;
    private AccountActions accounts;
    /**
     * Controllers in the order they were opened; tearDown walks this list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(0);
        // Bound to this test's server, so addAccount and the maps read below see the same data the
        // screens talk to.
        accounts = AccountActions.of(process.server);
    }

    @After
    public void tearDown() throws Exception {
        // The activities are taken down before process.end(), so none is left running on an ended
        // process.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        process.end();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * setup() runs create, start and resume. A null intent lets Robolectric supply a default one,
     * and the controller is recorded so tearDown destroys it.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private Intent awaitStarted(Class<?> type) {
        // Peeking waits without consuming. The get that follows removes the Intent, so the next
        // call sees the next started activity.
        await(() -> shadowOf(process.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(process.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text cannot satisfy
        // the wait after a newer one has replaced it.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Creates the account on the server and stores a UserProfile that carries only its uid as the
     * app's current user. The uid comes back as a string, and the reset test parses it as an int.
     */
    private String login(String username, String password) throws Exception {
        String uid = accounts.addAccount(username, password);
        UserProfile user = new UserProfile();
        user.setUid(uid);
        process.app.setUserStore(user);
        return uid;
    }

    /**
     * Waits for three things: the server has recorded a code for MOBILE, the code button is
     * disabled, and its label no longer shows the default app_security_code text.
     */
    private ForgetPwdActivity requestCode() {
        ForgetPwdActivity forget = open(ForgetPwdActivity.class, null);
        type(forget, R.id.et_username, MOBILE);
        forget.findViewById(R.id.btn_security_code).performClick();
        await(() -> accounts.codes.containsKey(MOBILE) && forget.findViewById(R.id.btn_security_code).isEnabled() == false
                && !((TextView) forget.findViewById(R.id.btn_security_code)).getText().toString().equals(forget.getString(R.string.app_security_code)));
        return forget;
    }

    @Test
    public void forgotPasswordVerifiesAndSetsANewOne() throws Exception {
        // The account has to exist before a code is requested for it.
        String uid = accounts.addAccount(MOBILE, "oldpass1");
        ForgetPwdActivity forget = requestCode();
        // The code the server actually issued is typed in, so the test never relies on a fixed
        // value.
        type(forget, R.id.et_security_code, accounts.codes.get(MOBILE));
        forget.findViewById(R.id.btn_find).performClick();

        Intent reset = awaitStarted(ResetPwdActivity.class);
        // The uid travels as an int extra named user_id. The default of 0 would mark it as
        // missing.
        assertEquals(Integer.parseInt(uid), reset.getIntExtra("user_id", 0));
        assertTrue(forget.isFinishing());
        // The captured Intent is opened, so ResetPwdActivity receives exactly the extras that
        // ForgetPwdActivity sent.
        ResetPwdActivity resetPwd = open(ResetPwdActivity.class, reset);
        type(resetPwd, R.id.et_new_password, "newpass1");
        type(resetPwd, R.id.et_new_password_again, "newpass1");
        resetPwd.findViewById(R.id.btn_ok).performClick();
        await(resetPwd::isFinishing);
        // The server's stored password has changed, not just the screen's state.
        assertEquals("newpass1", accounts.accounts.get(uid).getString("password"));
    }

    @Test
    public void forgotPasswordRefusesAWrongCodeAndAnEmptyAccount() throws Exception {
        accounts.addAccount(MOBILE, "oldpass1");
        ForgetPwdActivity empty = open(ForgetPwdActivity.class, null);
        // With an empty username the click shows please_enter_email at once, and no code request
        // reaches the server.
        empty.findViewById(R.id.btn_security_code).performClick();
        assertEquals(empty.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
        assertTrue(accounts.codes.isEmpty());

        ForgetPwdActivity forget = requestCode();
        String code = accounts.codes.get(MOBILE);
        // Picks a code that is certain to differ from the issued one: 111111 if the server issued
        // 000000, otherwise 000000.
        type(forget, R.id.et_security_code, code.equals("000000") ? "111111" : "000000");
        forget.findViewById(R.id.btn_find).performClick();
        awaitToast("验证码错误");
        // After the rejection the find button is enabled again, the screen stays open and nothing
        // new is started.
        assertTrue(forget.findViewById(R.id.btn_find).isEnabled());
        assertFalse(forget.isFinishing());
        assertEquals(null, shadowOf(process.app).getNextStartedActivity());
    }

    @Test
    public void changePasswordSendsTheOldAndTheNewOne() throws Exception {
        String uid = login(MOBILE, "oldpass1");
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, null);
        type(modify, R.id.et_new_password, "newpass1");
        type(modify, R.id.et_new_password_again, "newpass1");
        modify.findViewById(R.id.btn_ok).performClick();
        // An empty old password is refused on the screen itself, so the toast is already there
        // with no await.
        assertEquals(modify.getString(R.string.old_password_can_not_be_empty), ShadowToast.getTextOfLatestToast());

        type(modify, R.id.et_old_password, "wrongpass");
        modify.findViewById(R.id.btn_ok).performClick();
        awaitToast("原密码错误");
        // A wrong old password leaves the server's password unchanged.
        assertEquals("oldpass1", accounts.accounts.get(uid).getString("password"));

        type(modify, R.id.et_old_password, "oldpass1");
        modify.findViewById(R.id.btn_ok).performClick();
        await(modify::isFinishing);
        assertEquals("newpass1", accounts.accounts.get(uid).getString("password"));
    }

    @Test
    public void bindACareAccountAndRenameIt() throws Exception {
        String uid = login(MOBILE, "oldpass1");
        // A second account whose credentials are entered to bind it as a care member of the
        // logged-in user.
        accounts.addAccount("13900000000", "carepass");
        BindingAccountActivity binding = open(BindingAccountActivity.class, null);
        type(binding, R.id.et_account, "13900000000");
        type(binding, R.id.et_password, "carepass");
        binding.findViewById(R.id.btn_next).performClick();

        Intent edit = awaitStarted(EditNicknameActivity.class);
        assertTrue(binding.isFinishing());
        // The care id comes only from the extra. The member's mem_name starts out as the bound
        // account's login name.
        String careId = edit.getStringExtra("extra_care_id");
        assertEquals("13900000000", accounts.careMembers.get(uid).get(careId).getString("mem_name"));
        EditNicknameActivity nickname = open(EditNicknameActivity.class, edit);
        type(nickname, R.id.et_nickname, "妈妈");
        nickname.findViewById(R.id.btn_complete).performClick();
        await(nickname::isFinishing);
        // The nickname is stored on the server under the logged-in uid and this care id.
        assertEquals("妈妈", accounts.careMembers.get(uid).get(careId).getString("mem_name"));
    }
}
