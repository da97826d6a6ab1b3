/*
 * Sets a new password for the user id passed as "user_id". The OK button is enabled only while
 * both fields hold at least six trimmed characters. A click checks that the two fields match, then
 * sends the new password to the server. Success closes the screen; a failure or a false "type"
 * re-enables the button.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

  private Button okButton;
  private EditText newPwdView;
  private EditText confirmPwdView;
  /**
   * Created on the main thread, so the delayed keyboard task also runs there.
   */
  private Handler handler = new Handler();

  private ProgressDialog progressDialog;
  private int userId;

  private Runnable hideKeyboardTask = new Runnable() {
    // toggleSoftInput flips the keyboard rather than always hiding it, so the result depends on
    // whether it is showing when this runs.
    @Override public void run() {
      ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
          .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_pwd);
    initViews();
  }

  private void initViews() {
    setupToolbar().setTitle(R.string.forget_pwd_hint_new);
    okButton = (Button) findViewById(R.id.btn_ok);
    newPwdView = (EditText) findViewById(R.id.et_new_password);
    confirmPwdView = (EditText) findViewById(R.id.et_new_password_again);
    okButton.setOnClickListener(this);
    newPwdView.addTextChangedListener(this);
    confirmPwdView.addTextChangedListener(this);
    // Defaults to 0 when the extra is missing, and 0 is sent as is.
    userId = getIntent().getIntExtra("user_id", 0);
    // Delayed 200 ms, presumably so the keyboard has had time to appear before it is toggled.
    handler.postDelayed(hideKeyboardTask, 200);
  }

  private void submitNewPassword() {
    progressDialog = DialogHelper.createProgressDialog(getActivity(), R.string.forget_pwd_dialog_text);
    // Disabled until the callback returns, so repeat taps cannot send duplicate requests.
    okButton.setEnabled(false);

    ApiRequestFactory.createBaseRequest(getActivity())
        .path("action/json/login.jsp")
        .param("action", "memberSetPwdByVerify")
        .param("userid", userId)
        .param("password", newPwdView.getText().toString().trim())
        .execute(new HttpRequest.HttpCallback() {
          @Override public void onFailure(HttpRequest.ApiResult result) {
            progressDialog.dismiss();
            okButton.setEnabled(true);
            result.handleError();
          }

          @Override public void onSuccess(HttpRequest.ApiResult result) {
            progressDialog.dismiss();
            JSONObject json = result.getJson(false);
            // A missing "type" counts as false, which keeps the screen open with the button
            // enabled again.
            if (json.optBoolean("type", false)) {
              finish();
              return;
            }
            okButton.setEnabled(true);
          }
        });
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    int newLength = newPwdView.getText().toString().trim().length();
    int confirmLength = confirmPwdView.getText().toString().trim().length();
    // Both fields are measured on every change; lengths of 6 and 5, for example, keep the button
    // disabled.
    okButton.setEnabled(newLength >= 6 && confirmLength >= 6);
  }

  @Override public void afterTextChanged(Editable s) {
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_ok:
        // Reached only while both fields pass the length rule, so this step checks equality alone.
        if (newPwdView.getText().toString().equals(confirmPwdView.getText().toString())) {
          submitNewPassword();
        } else {
          ToastUtil.showToastOnUiThread(this, getResources().getString(R.string.forget_pwd_not_consistent));
        }
        break;
    }
  }
}
