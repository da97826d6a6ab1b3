/*
 * Implemented by the host that receives the account after a successful login.
 */
package com.zendaza.utang.fragment;

import com.zendaza.utang.model.UserProfile;

/**
 * 审核登录页的宿主：登录成功后收到账号。
 */
public interface OnLoginCallback {
    void onLogin(UserProfile user);
}
