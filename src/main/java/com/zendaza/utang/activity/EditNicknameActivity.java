/*
 * Lets the user give a nickname to a cared-for member and posts it, with the signed-in user's id,
 * as an edit request. The member's id arrives in the extra_care_id intent extra. onCreate wires
 * the views and then reads that extra, so careId is set before any click can submit it. The
 * complete button is enabled only while the nickname field holds text, while skip just closes the
 * screen. The pending request handle is kept so onDestroy can cancel it.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class EditNicknameActivity extends BaseActivity implements TextWatcher,OnClickListener{

	private EditText nicknameInput;
	private Button completeButton;
	
	/**
	 * Replaced in readIntentExtras by the extra's value, which getStringExtra returns as null when
	 * the intent lacks it.
	 */
	private String careId = "";
	
	private RequestHandle editRequest;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nickname);
		initViews();
		readIntentExtras();
	}
	
	private void initViews(){

		setupToolbar().setTitle(getString(R.string.edit_nickname_titile));
		nicknameInput = (EditText) findViewById(R.id.et_nickname);
		nicknameInput.addTextChangedListener(this);
		completeButton = (Button) findViewById(R.id.btn_complete);
		completeButton.setOnClickListener(this);
		findViewById(R.id.btn_skip).setOnClickListener(this);
		
	}
	
	private void readIntentExtras(){
		Intent intent = getIntent();
		careId = intent.getStringExtra("extra_care_id");
	}
	
	private void submitNickname(){
		progressDialog = DialogHelper.createProgressDialog(this, getString(R.string.dialog_edit_nickname_text));
		UserProfile user = getAppContext().getUserStore();
		RequestParams params = ApiRequestFactory.createRequestParams(this);
		params.put("action", "setCareEdit");
		params.put("userid", user.getUid());
		params.put("care_id", careId);
		params.put("mem_name", nicknameInput.getText().toString());

		// The base address comes from the testapi.base system property with a fixed fallback, and
		// EditNicknameResponseHandler receives the reply.
		editRequest = ApiRequestFactory.getHttpClient().post(System.getProperty("testapi.base", "http://testapi.example") + "/action/json/bloodglucose.jsp",params, new EditNicknameResponseHandler(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null if the user never submitted; cancel(false) drops the pending reply without
		// interrupting a running request.
		if(editRequest != null)
			editRequest.cancel(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The length is taken untrimmed, unlike on the binding screen, so a single space is enough
		// to enable the button.
		if(nicknameInput.getText().toString().length() < 1)
		{
			completeButton.setEnabled(false);
		}	
		else{
			completeButton.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complete:
			submitNickname();
			break;
		case R.id.btn_skip:
			// Skipping sends nothing and sets no result.
			finish();
			break;
		default:
			break;
		}
	}

}
