/*
 * Handles the JSON reply of the account-binding request for BindingAccountActivity, and every
 * outcome first dismisses the activity's progress dialog. On success it always shows the server's
 * msg, or an unknown-error string. Only when type is true does it open EditNicknameActivity with
 * care_id and finish. Both failure overloads show a network error and pass along whether the
 * status code is 0, which means no HTTP reply arrived.
 */
package com.zendaza.utang.activity;

import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * 绑定账号（setCareMember）的回复：成功后进入修改昵称页面（带上 care_id），失败时提示。
 */
public class BindingAccountResponseHandler extends JsonHttpResponseHandler {

	private final BindingAccountActivity activity;

	public BindingAccountResponseHandler(BindingAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		activity.progressDialog.dismiss();
		ToastUtil.showToast(activity, response.optString("msg", activity.getString(R.string.app_unknow)));
		if (response.optBoolean("type")) {
			Intent intent = new Intent(activity, EditNicknameActivity.class);
			// optString gives an empty string when care_id is absent, so the next screen always
			// gets a non-null extra.
			intent.putExtra("extra_care_id", response.optString("care_id"));
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		activity.progressDialog.dismiss();
		ToastUtil.showNetworkError(activity, statusCode == 0);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		activity.progressDialog.dismiss();
		ToastUtil.showNetworkError(activity, statusCode == 0);
	}
}
