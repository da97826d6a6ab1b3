/*
 * Reacts to a tap on the review login button by showing the fragment's progress bar and disabling
 * the button, then asks the fragment to log in.
 */
package com.zendaza.utang.fragment;

import android.view.View;

/**
 * 点击登录：显示进度、禁用按钮并发送登录请求。
 */
class LoginClickListener implements View.OnClickListener {
    private final ReviewLoginFragment fragment;

    LoginClickListener(ReviewLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.progressBar.setVisibility(View.VISIBLE);
        fragment.loginButton.setEnabled(false);
        fragment.login();
    }
}
