/*
 * Signs a user in with a username and password and opens the main screen on success. Text watchers
 * keep the login button enabled only while both fields are long enough. A click posts the
 * credentials to the login endpoint behind a progress dialog, and the JSON reply becomes a
 * UserProfile stored in the app context. The screen also links to registration and password
 * recovery.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements TextWatcher,
		View.OnClickListener {
	private EditText usernameInput, passwordInput;
	private Button loginButton;
	private TextView registerView;
	private ProgressDialog progressDialog;

	private void handleLoginResult(JSONObject result) {
		// A null reply is ignored, and the user sees no message.
		if (result == null) {
			return;
		}
		System.out.println(result.toString());
		// A true "type" flag marks success. Any other value, including a missing flag, shows the
		// server's "msg" or a generic fallback text.
		if (result.optBoolean("type")) {

			// Missing fields fall back to empty strings, so the stored profile never holds null
			// for these values.
			UserProfile userProfile = new UserProfile();
			userProfile.setUid(result.optString("userid", ""));
			userProfile.setHeadpic(result.optString("mem_headpic", ""));
			userProfile.setName(result.optString("mem_name", ""));
			userProfile.setSex(result.optString("mem_sex", ""));
			userProfile.setType(result.optString("mem_type", ""));
			userProfile.setUsername(result.optString("mem_username", ""));

			startActivity(new Intent(this, MainActivity.class));
			getAppContext().setUserStore(userProfile);
			// Finishing removes the login screen from the back stack, so Back on the main screen
			// does not return here.
			finish();
		} else {
			ToastUtil.showToast(getActivity(), result.optString("msg", getString(R.string.app_unknow)));
		}
	}

	private void initTitle() {
		setupToolbar();
		getSupportActionBar().setTitle(R.string.login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initViews() {

		usernameInput = (EditText) findViewById(R.id.et_index_user);
		usernameInput.addTextChangedListener(this);
		passwordInput = (EditText) findViewById(R.id.et_index_password);
		passwordInput.addTextChangedListener(this);
		loginButton = (Button) findViewById(R.id.btn_index_go);
		loginButton.setOnClickListener(this);
		registerView = (TextView) findViewById(R.id.tv_registered);
		registerView.setOnClickListener(this);
		findViewById(R.id.tv_forgot_password).setOnClickListener(this);

	}

	private void submitLogin() {
		progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.loging));
		// Only username and password carry user input; every other field is sent as an empty
		// string.
		ApiRequestFactory.createBaseRequest(getActivity())
				.path("action/json/login.jsp")
				.param("action", "login")
				.param("username", usernameInput.getText().toString())
				.param("password", passwordInput.getText().toString())
				.param("umeng_device_token", "")
				.param("mobile_lng", "")
				.param("mobile_lat", "")
				.param("mem_name", "")
				.param("mem_sex", "")
				.param("mem_birth", "")
				.param("men_tizhong", "")
				.param("men_shengao", "")

				.execute(new HttpRequest.HttpCallback() {
					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						// The dialog is dismissed on both outcomes before the result is handled.
						progressDialog.dismiss();
						result.handleError();
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
						progressDialog.dismiss();
						// A reply that is not valid JSON makes the constructor throw
						// JSONException, which leaves the callback rather than being caught here.
						JSONObject jsonObject = new JSONObject(result.getContent(false));
						handleLoginResult(jsonObject);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_index_go:
			submitLogin();
			break;
		case R.id.tv_registered:
			RegisteredActivity.Companion.start(this);
			break;
		case R.id.tv_forgot_password:
			startActivity(new Intent(this, ForgetPwdActivity.class));
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initTitle();

		initViews();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Lengths are counted after trimming. "ab " with "secret" gives 2 and 6, so the button
		// stays disabled, while "abc" with "secret" enables it.
		int len_user = usernameInput.getText().toString().trim().length();
		int len_pass = passwordInput.getText().toString().trim().length();
		if (len_user >= 3 && len_pass >= 6) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

}
