/*
 * Receives the result of the login request and hides the progress bar and re-enables the button in
 * both outcomes, so the user can try again. On success it builds a UserProfile from the reply's
 * JSON and passes it to the fragment's loginCallback if one is set. On failure the result handles
 * its own error.
 */
package com.zendaza.utang.fragment;

import android.view.View;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.model.UserProfile;

import org.json.JSONObject;

/**
 * 登录回复：成功时把账号交给宿主，失败时提示并允许重试。
 */
class LoginResponseHandler implements HttpRequest.HttpCallback {
    private final ReviewLoginFragment fragment;

    LoginResponseHandler(ReviewLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(HttpRequest.ApiResult result) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.loginButton.setEnabled(true);
        JSONObject json = result.getJson(false);
        UserProfile user = new UserProfile();
        // A missing field becomes an empty string, so none of these three profile values is ever
        // null.
        user.setUid(json.optString("userid", ""));
        user.setName(json.optString("mem_name", ""));
        user.setUsername(json.optString("mem_username", ""));
        if (fragment.loginCallback != null) {
            fragment.loginCallback.onLogin(user);
        }
    }

    @Override
    public void onFailure(HttpRequest.ApiResult result) {
        fragment.progressBar.setVisibility(View.GONE);
        fragment.loginButton.setEnabled(true);
        result.handleError();
    }
}
