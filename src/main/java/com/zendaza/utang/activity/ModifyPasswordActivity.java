/*
 * Changes the signed-in user's password. The user enters the old password plus the new one twice.
 * Text watchers on the two new-password fields enable OK once both are at least six characters. A
 * click checks the old field and the match, then posts to the server. The button stays disabled
 * while the request runs and is re-enabled unless the server reports success, which closes the
 * screen.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {

	private EditText newPasswordInput, oldPasswordInput;
	private EditText confirmPasswordInput;
	private Button okButton;

	private ProgressDialog progressDialog;

	public static void start(Context context) {
		context.startActivity(new Intent(context, ModifyPasswordActivity.class));
	}

	private int userId;

	private void initViews() {
		setupToolbar().setTitle(getString(R.string.change_password));
		okButton = (Button) findViewById(R.id.btn_ok);
		newPasswordInput = (EditText) findViewById(R.id.et_new_password);
		oldPasswordInput = (EditText) findViewById(R.id.et_old_password);
		confirmPasswordInput = (EditText) findViewById(R.id.et_new_password_again);

		okButton.setOnClickListener(this);
		newPasswordInput.addTextChangedListener(this);
		// The old-password field has no watcher, so its emptiness is only checked on click.
		confirmPasswordInput.addTextChangedListener(this);

		userId = getIntent().getIntExtra("user_id", 0);
	}

	private void submitPassword() {

		progressDialog = DialogHelper.createProgressDialog(getActivity(), R.string.forget_pwd_dialog_text);
		// Disabling the button blocks a second submission until the callback re-enables it or the
		// screen finishes.
		okButton.setEnabled(false);

		// Both passwords are trimmed before they are sent.
		ApiRequestFactory.createBaseRequest(getActivity())
				.path("action/json/login.jsp")
				.param("action", "setpwd")
				.param("password", newPasswordInput.getText().toString().trim())
				.param("password_old", oldPasswordInput.getText().toString().trim())
				.execute(new HttpRequest.HttpCallback() {
					@Override
					public void onFailure(HttpRequest.ApiResult ar) {
						progressDialog.dismiss();
						okButton.setEnabled(true);
						ar.handleError();
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult ar) {
						// The server's "msg" is shown whatever the outcome. A missing "type"
						// counts as failure and re-enables the button.
						JSONObject result = ar.getJson(false);
						progressDialog.dismiss();

						ToastUtil.showToastOnUiThread(getActivity(),
								result.optString("msg"));
						if (result.optBoolean("type", false)) {

							finish();
						} else {
							okButton.setEnabled(true);
						}
					}
				});
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			if(oldPasswordInput.getText().toString().trim().isEmpty()){
				ToastUtil.showToastOnUiThread(getActivity(),
						getString(R.string.old_password_can_not_be_empty));
				break;
			}
			// The match is tested on untrimmed text, so "abcdef " and "abcdef" are rejected even
			// though both would be sent as "abcdef".
			if (!newPasswordInput
					.getText()
					.toString()
					.equals(confirmPasswordInput.getText().toString())) {
				ToastUtil.showToastOnUiThread(
						this,
						getResources()
								.getString(R.string.forget_pwd_not_consistent));
				break;
			}
			submitPassword();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);

		initViews();

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int len_new = newPasswordInput.getText().toString().trim().length();
		int len_confirm = confirmPasswordInput.getText().toString().trim()
				.length();
		// Both lengths are counted after trimming, so five letters padded with spaces in either
		// field still keep the button disabled.
		if (len_new >= 6 && len_confirm >= 6) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}

	}
}
