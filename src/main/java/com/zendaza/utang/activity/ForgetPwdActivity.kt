/*
 * Lets a user recover a password in two steps: request a verification code for the entered
 * account, then submit the account and code to the login endpoint. Clicks reach
 * requestSecurityCode or findPassword through onClick. Each disables buttons and shows a progress
 * dialog, and its HTTP callbacks dismiss the dialog and re-enable the buttons. The shared
 * countdown field doubles as the state of the resend timer: 60 means idle, and any other value
 * means a countdown is ticking. A successful lookup hands the returned user id to ResetPwdActivity
 * and closes this screen.
 */
package com.zendaza.utang.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.lorrorix.framework.util.HttpRequest
import com.zendaza.utang.util.ApiRequestFactory
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.ToastUtil
import com.zendaza.xuetang.R
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class ForgetPwdActivity : BaseActivity(), TextWatcher, View.OnClickListener {
    private lateinit var etUsername: EditText
    private lateinit var btnFind: Button
    private lateinit var btnSecurityCode: Button
    private lateinit var etSecurityCode: EditText
    /**
     * Seconds left before another code can be requested. It is reset to 60 when the countdown
     * reaches zero.
     */
    private var countdown = 60

    /**
     * A new Timer is made for each countdown because a cancelled Timer cannot schedule further
     * tasks. onDestroy cancels whichever instance is current.
     */
    private lateinit var timer: Timer
    /**
     * Created on the main thread in onCreate, so runnables posted to it run there. The TimerTask
     * uses it to update views.
     */
    private lateinit var timerHandler: Handler
    private var progressDialog: ProgressDialog? = null
    private val handler = Handler()

    /**
     * Posted 200 ms after the views are wired up. toggleSoftInput flips the keyboard's current
     * state rather than forcing it shown.
     */
    private val toggleInputRunnable = object : Runnable {
        override fun run() {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * setContentView must run first, and the !! throws if setupToolbar returns null.
     */
    private fun initTitle() {
        val toolbar = setupToolbar()!!
        toolbar.setTitle(R.string.forget_pwd_title)
    }

    private fun initViews() {
        etUsername = findViewById(R.id.et_username) as EditText
        etSecurityCode = findViewById(R.id.et_security_code) as EditText
        btnSecurityCode = findViewById(R.id.btn_security_code) as Button
        btnFind = findViewById(R.id.btn_find) as Button

        btnSecurityCode.setOnClickListener(this)
        btnFind.setOnClickListener(this)

        etUsername.addTextChangedListener(this)
        etSecurityCode.addTextChangedListener(this)

        handler.postDelayed(toggleInputRunnable, 200)
    }

    private fun initTimer() {
        timer = Timer()
        timerHandler = Handler()
    }

    /**
     * Only the account is checked for emptiness here. btnFind is enabled only by onTextChanged
     * once the code has at least 6 characters, or by an earlier callback. Both buttons stay
     * disabled until a callback answers.
     */
    private fun findPassword() {
        if (etUsername.text.toString().isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_enter_email), Toast.LENGTH_SHORT)
                    .show()
            return
        }
        progressDialog = DialogHelper.createProgressDialog(this, R.string.forget_pwd_please_wait_second)

        btnFind.isEnabled = false
        btnSecurityCode.isEnabled = false

        ApiRequestFactory.createBaseRequest(activity)
                .path("action/json/login.jsp")
                .param("action", "getpwd")
                .param("mobile", etUsername.text.toString())
                .param("verify", etSecurityCode.text.toString().trim { it <= ' ' })
                .execute(object : HttpRequest.HttpCallback {
                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        progressDialog!!.dismiss()
                        val json = JSONObject(result.getContent(false))

                        ToastUtil.showToast(activity, json.optString("msg", getString(R.string.app_unknow)))

                        // A missing or false type counts as failure. On success, userid defaults
                        // to 0 if it is absent.
                        if (json.optBoolean("type", false)) {
                            val intent = Intent(this@ForgetPwdActivity, ResetPwdActivity::class.java)
                            intent.putExtra("user_id", json.optInt("userid", 0))
                            startActivity(intent)
                            finish()
                        } else {
                            btnFind.isEnabled = true

                            // Only re-enable the code button when no countdown is running
                            if (countdown == 60) {
                                btnSecurityCode.isEnabled = true
                            }
                        }
                    }

                    override fun onFailure(result: HttpRequest.ApiResult) {
                        progressDialog!!.dismiss()

                        btnFind.isEnabled = true

                        if (countdown == 60) {
                            btnSecurityCode.isEnabled = true
                        }

                        // Here the buttons are restored before handleError runs, while
                        // requestSecurityCode's failure path calls handleError first.
                        result.handleError()
                    }
                })
    }

    private fun requestSecurityCode() {
        if ("_contoso" == "_fabrikam") {
            btnSecurityCode.visibility = View.GONE
        }
        val username = etUsername.text.toString()
        if (username.isEmpty()) {
            Toast.makeText(activity, getString(R.string.please_enter_email), Toast.LENGTH_SHORT)
                    .show()
            return
        }
        progressDialog = DialogHelper.createProgressDialog(this, R.string.forget_pwd_please_wait_second)
        btnSecurityCode.isEnabled = false

        ApiRequestFactory.createBaseRequest(activity)
                .path("action/json/login.jsp")
                .param("action", "getverify")
                .param("mobile", username)
                .param("opt", 2)
                .execute(object : HttpRequest.HttpCallback {
                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        progressDialog!!.dismiss()
                        val jsonObject = JSONObject(result.getContent(false))
                        if (jsonObject.optBoolean("type", false)) {
                            // The first tick fires after one second and turns 60 into 59, which
                            // the button then shows. The sixtieth tick reaches 0, cancels the
                            // timer, resets the count to 60 and restores the button and its label.
                            timer = Timer()
                            // Count down once per second on the code button
                            timer.scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    // TimerTask runs on the Timer's background thread, so view
                                    // changes are posted to the main-thread handler.
                                    timerHandler.post(object : Runnable {
                                        override fun run() {
                                            countdown--
                                            if (countdown == 0) {
                                                timer.cancel()
                                                countdown = 60
                                                btnSecurityCode.isEnabled = true
                                                btnSecurityCode.text =
                                                        resources.getString(R.string.app_security_code)
                                            } else {
                                                btnSecurityCode.text = countdown.toString()
                                            }
                                        }
                                    })
                                }
                            }, 1000, 1000)
                        } else {
                            btnFind.isEnabled = true
                            btnSecurityCode.isEnabled = true
                            ToastUtil.showToast(activity, jsonObject.optString("msg", getString(R.string.app_unknow)))
                        }
                    }

                    override fun onFailure(result: HttpRequest.ApiResult) {
                        result.handleError()
                        progressDialog!!.dismiss()
                        btnSecurityCode.isEnabled = true

                        btnFind.isEnabled = true
                    }
                })
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Both fields register this watcher, so an edit in either one re-checks both. Example: an
     * 11-character account with a 5-character code keeps btnFind disabled, and a sixth code
     * character enables it.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        val usernameLength = etUsername.text.toString().trim { it <= ' ' }.length
        val securityLength = etSecurityCode.text.toString().trim { it <= ' ' }.length

        if (usernameLength >= 11 && securityLength >= 6) {
            btnFind.isEnabled = true
        } else {
            btnFind.isEnabled = false
        }
    }

    override fun afterTextChanged(editable: Editable) {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_security_code -> requestSecurityCode()
            R.id.btn_find -> findPassword()
        }
    }

    /**
     * The layout must be set before initTitle and initViews look up views. initTimer makes sure
     * the lateinit timer exists, so onDestroy's cancel does not throw when no code was ever
     * requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        initTitle()
        initViews()
        initTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running countdown so no further ticks are scheduled.
        timer.cancel()
    }
}
