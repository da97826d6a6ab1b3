/*
 * Builds a login form from a layout with two text fields, a button and a progress bar, attaches
 * listeners to them, and posts the trimmed field values with fixed profile parameters to a login
 * endpoint. The host activity is held as the login callback only between onAttach and onDetach, so
 * code using loginCallback must run in that window.
 */
package com.zendaza.utang.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;
import com.zendaza.xuetang.R;

public class ReviewLoginFragment extends BaseFragment {
    boolean userFilled, passFilled;
    EditText usernameInput;
    EditText passwordInput;
    Button loginButton;
    ProgressBar progressBar;

    OnLoginCallback loginCallback;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_review_login, container, false);
        usernameInput = (EditText) rootView.findViewById(R.id.et_review_user);
        passwordInput = (EditText) rootView.findViewById(R.id.et_review_password);
        loginButton = (Button) rootView.findViewById(R.id.btn_review_login);
        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_review);

        loginButton.setOnClickListener(new LoginClickListener(this));
        usernameInput.addTextChangedListener(new UsernameTextWatcher(this));
        passwordInput.addTextChangedListener(new PasswordTextWatcher(this));

        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws if the host activity does not implement OnLoginCallback, and it is
            // rethrown with the activity's name so the wrong host is easy to identify.
            loginCallback = (OnLoginCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding its old activity, so later
        // users of loginCallback must expect null.
        loginCallback = null;
    }

    /**
     * Reads the views set in onCreateView, so calling this before the view exists would
     * dereference null fields.
     */
    final void login(){
        // The base comes from the system property testapi.service.base, or the default when it is
        // unset, and the fixed path is appended on every call.
        final String LOGIN_VALIDATE_URL = System.getProperty("testapi.service.base", "https://testapi.service.example") + "/action/json/login.jsp";
        RequestParams params = getAppContext().getRequestParams();
        params.put("action", "login");
        // Trimming means input like "  bob " is sent as "bob".
        params.put("username", usernameInput.getText().toString().trim());
        params.put("password", passwordInput.getText().toString().trim());
        params.put("mobile_type", "1");
        // The location and profile keys are always sent, but with empty values.
        params.put("mobile_lng", "");
        params.put("mobile_lat", "");
        params.put("mem_name", "");
        params.put("mem_sex", "");
        params.put("mem_birth", "");
        params.put("men_tizhong", "");
        params.put("men_shengao", "");
        getAppContext().getHttpHelper().post(LOGIN_VALIDATE_URL, params, false, true, new LoginResponseHandler(this));
    }
}
