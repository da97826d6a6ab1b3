/*
 * Takes feedback text and posts it to the server with the user's id. Publish always opens a
 * non-cancelable spinner first; empty text dismisses it again with a toast, otherwise
 * submitFeedback sends the request and keeps the call so that Back on the dialog can cancel it.
 * handleResponse closes the dialog and shows the server's message, finishing the activity only
 * when the reply reports success.
 */
package com.zendaza.utang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Call;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

	private EditText contentInput;
	private Button publishButton;
	private UserProfile userInfo;
	private ProgressDialog progressDialog;

	/**
	 * The last submit call, kept so that the dialog's Back handler can cancel it.
	 */
	private Call request;
	private Context context;

	private Handler handler = new Handler();

	/**
	 * toggleSoftInput flips the keyboard state, so the keyboard opens only if it is hidden when
	 * the task runs.
	 */
	private Runnable showKeyboardTask = new Runnable() {
		@Override
		public void run() {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = this;
		initViews();
		// Runs 200 ms after onCreate, on the main thread.
		handler.postDelayed(showKeyboardTask, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		setupToolbar().setTitle(R.string.aboutme_feedback);
		getAppContext().getUserStore().getUid();
		userInfo = getAppContext().getUserStore();
		contentInput = (EditText) findViewById(R.id.feedback_content);

		publishButton = (Button) findViewById(R.id.feedback_publish);
		publishButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_publish:
			String content = contentInput.getText().toString();
			// The dialog is shown before the empty check, so the empty branch must dismiss it
			// itself.
			showProgressDialog();
			if (content.length() == 0) {
				Toast.makeText(this, getString(R.string.aboutme_feend_back_empty),
						Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();

			} else {
				submitFeedback(content);
			}
			break;
		}
	}

	private void showProgressDialog() {
		// A new dialog is made on each press and overwrites the field, so the callbacks dismiss
		// the latest one.
		progressDialog = new ProgressDialog(FeedBackActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context
				.getString(R.string.app_dialog_msg_upload));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		progressDialog.setIndeterminate(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// With the dialog non-cancelable, Back only closes it through this listener, which
				// also cancels a pending request; returning false leaves the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					if (request != null) {
						request.cancel();
					}
				}
				return false;
			}
		});
	}

	protected void submitFeedback(String feedback) {
		request = ApiRequestFactory.createBaseRequest(getActivity())
				.path("action/json/sysapp.jsp")
				.param("action", "commitAppFeedback")
				.param("userid", getAppContext().getUserStore().getUid())
				.param("content",feedback)
				.execute(new HttpRequest.HttpCallback() {

					@Override
					public void onFailure(HttpRequest.ApiResult result) {
						progressDialog.dismiss();
						result.handleError();
					}

					@Override
					public void onSuccess(HttpRequest.ApiResult response) throws JSONException {
						JSONObject json = new JSONObject(
								response.getContent(false));
						handleResponse(json);
					}
				});
	}

	protected void handleResponse(JSONObject jsonResult) {
		if (jsonResult != null) {
			// optBoolean reads true or the string "true" as success and a missing key as failure;
			// both branches show "msg", falling back to the unknown-error string.
			if (jsonResult.optBoolean("type")) {
				progressDialog.dismiss();
				Toast.makeText(
						this,
						jsonResult.optString("msg",
								getString(R.string.app_unknow)),
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				progressDialog.dismiss();
				ToastUtil.showToast(getActivity(),
						jsonResult.optString("msg",
								getString(R.string.app_unknow)));
			}
		}
	}

}
