/*
 * Handles the JSON reply of the nickname edit for EditNicknameActivity, and the progress dialog is
 * dismissed on every outcome. On success the server's msg, or an unknown-error string, is shown,
 * and the activity finishes only when type is true. Failures show a network error and pass along
 * whether the status code was 0.
 */
package com.zendaza.utang.activity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zendaza.utang.util.ToastUtil;
import com.zendaza.xuetang.R;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * 修改昵称（setCareEdit）的回复：成功后关闭页面，失败时提示。
 */
public class EditNicknameResponseHandler extends JsonHttpResponseHandler {

	private final EditNicknameActivity activity;

	public EditNicknameResponseHandler(EditNicknameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		activity.progressDialog.dismiss();
		ToastUtil.showToast(activity, response.optString("msg", activity.getString(R.string.app_unknow)));
		// With type false the screen stays open.
		if (response.optBoolean("type")) {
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
