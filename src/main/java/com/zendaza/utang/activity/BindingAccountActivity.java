/*
 * Lets the user enter another account's name and password and posts them, with the signed-in
 * user's id, as a binding request. Both text fields share one watcher that keeps the next button
 * disabled until the inputs are long enough. A click on that button builds and sends the request.
 * The request handle is kept so onDestroy can cancel it, and BindingAccountResponseHandler
 * receives the reply.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.xuetang.R;

public class BindingAccountActivity extends BaseActivity implements TextWatcher,OnClickListener{

	private Button nextButton;
	private EditText accountInput,passwordInput;
	
	/**
	 * Null until the first submit; each later submit replaces it, so onDestroy cancels only the
	 * latest request.
	 */
	private RequestHandle bindingRequest;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_account);
		initViews();
	}
	
	private void initViews(){
		
		setupToolbar().setTitle(getString(R.string.binding_account_title));
		nextButton = (Button) findViewById(R.id.btn_next);
		accountInput = (EditText) findViewById(R.id.et_account);
		passwordInput = (EditText) findViewById(R.id.et_password);
		accountInput.addTextChangedListener(this);
		passwordInput.addTextChangedListener(this);
		nextButton.setOnClickListener(this);
		
	}
	
	/**
	 * 提交绑定账号
	 */
	private void submitBinding(){
		progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.dialog_binding_account_text));
		UserProfile user = getAppContext().getUserStore();
		RequestParams params = ApiRequestFactory.createRequestParams(this);
		params.put("action", "setCareMember");
		params.put("userid", user.getUid());
		// The raw, untrimmed text is sent, although the length check in onTextChanged trims it
		// first.
		params.put("username", accountInput.getText().toString());
		params.put("password", passwordInput.getText().toString());

		// The base address is read from the testapi.base system property, with a fixed default
		// when that property is unset.
		bindingRequest = ApiRequestFactory.getHttpClient().post(System.getProperty("testapi.base", "https://testapi.example") + "/action/json/bloodglucose.jsp",params, new BindingAccountResponseHandler(this));
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) abandons the pending reply without interrupting a request that is already
		// running.
		if(bindingRequest != null)
			bindingRequest.cancel(false);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields are measured trimmed on every edit of either one: an account of "ab " trims
		// to length 2, so the button stays disabled even with a six-character password.
		int accouuntLength = accountInput.getText().toString().trim().length();
		int passwordLenth = passwordInput.getText().toString().trim().length();
		if(accouuntLength>=3&&passwordLenth>=6)
		{
			nextButton.setEnabled(true);
		}
		else
		{
			nextButton.setEnabled(false);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			submitBinding();
			break;

		default:
			break;
		}
	}

}
