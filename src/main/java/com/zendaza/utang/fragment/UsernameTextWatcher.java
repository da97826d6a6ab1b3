/*
 * Records whether the username field holds non-blank text and enables login only when this flag
 * and the password flag on the fragment are both true.
 */
package com.zendaza.utang.fragment;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 账号输入变化：账号和密码都填了才能登录。
 */
class UsernameTextWatcher implements TextWatcher {
    private final ReviewLoginFragment fragment;

    UsernameTextWatcher(ReviewLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty after trimming, so a username of "  " keeps the
        // button disabled.
        fragment.userFilled = s.toString().trim().length() > 0;
        fragment.loginButton.setEnabled(fragment.userFilled && fragment.passFilled);
    }
}
