/*
 * Registration screen where the user enters a phone number or email, requests a verification code,
 * sets a password and accepts the terms before submitting. Each text change and checkbox toggle
 * goes to updateGoButtonState, so the submit button's state is recomputed on every keystroke.
 * requestCode validates the input, starts a countdown on the code button and posts a getverify
 * request. A failed request or a response whose type is false resets the button.
 * submitRegistration posts mobilereg behind a progress dialog that a key press can cancel, and a
 * successful response stores the profile and moves on to MainActivity. The timer, countdown and
 * progressDialog fields are shared between these paths and their network callbacks.
 */
package com.zendaza.utang.activity

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrorix.framework.util.HttpRequest
import com.zendaza.utang.model.UserProfile
import com.zendaza.utang.util.ApiRequestFactory
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.ToastUtil
import com.zendaza.xuetang.R
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

/**
 * 注册页面
 */
class RegisteredActivity : BaseActivity(), TextWatcher, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Because this is true, updateGoButtonState also requires a trimmed code of at least 3
     * characters.
     */
    private val codeRequired = true
    private var userInfo: UserProfile? = null
    private var goButton: Button? = null
    private var codeButton: Button? = null
    private var passwordInput: EditText? = null
    private var tipsLayout: LinearLayout? = null
    private var tipsText: TextView? = null
    private var mobileInput: EditText? = null
    private var codeInput: EditText? = null
    private var clauseCheckBox: CheckBox? = null
    private var clauseText: TextView? = null
    private var codeLayout: LinearLayout? = null
    private var termsLayout: LinearLayout? = null
    /**
     * Every path that stops the countdown sets countdown back to 60, so the next countdown starts
     * from a full minute.
     */
    private var timer: Timer? = null
    private var countdown = 60
    /**
     * Set by submitRegistration and dismissed by the failure callback and by a response whose type
     * is false.
     */
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews looks up views by id.
        setContentView(R.layout.activity_registered)
        setupActionBar()
        bindViews()
    }

    private fun setupActionBar() {
        setupToolbar()
        supportActionBar!!.setTitle(R.string.registered)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun bindViews() {
        userInfo = UserProfile()
        goButton = findViewById<View>(R.id.btn_index_go) as Button
        codeButton = findViewById<View>(R.id.btn_get_code) as Button
        goButton!!.setOnClickListener(this)
        codeButton!!.setOnClickListener(this)
        passwordInput = findViewById<View>(R.id.et_index_password) as EditText
        tipsLayout = findViewById<View>(R.id.ll_tips) as LinearLayout
        tipsText = findViewById<View>(R.id.tv_tips) as TextView
        mobileInput = findViewById<View>(R.id.et_index_user) as EditText
        codeInput = findViewById<View>(R.id.et_index_code) as EditText
        clauseCheckBox = findViewById<View>(R.id.cb_clause) as CheckBox
        clauseText = findViewById<View>(R.id.tv_clause) as TextView
        clauseText!!.setOnClickListener(this)
        codeLayout = findViewById<View>(R.id.tv_verification_code) as LinearLayout

        // The three text fields and the checkbox all report to this activity, which re-runs the
        // submit-button check.
        mobileInput!!.addTextChangedListener(this)
        codeInput!!.addTextChangedListener(this)
        clauseCheckBox!!.setOnCheckedChangeListener(this)
        passwordInput!!.addTextChangedListener(this)

        termsLayout = findViewById<View>(R.id.ll_terms_service) as LinearLayout
        if ("_acme" == "_globex") {
            termsLayout!!.visibility = View.GONE
        }
    }

    /**
     * 显示 条款 页面
     */
    private fun showClauseDialog() {
        val webView: WebView
        // The terms dialog closes with the back key, a touch outside it, or the close icon.
        val dlg = Dialog(this, R.style.TransparentDialog)
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        dlg.setContentView(R.layout.dlg_present_tips_detail)
        webView = dlg.findViewById<View>(R.id.webView_hint) as WebView
        webView.loadUrl("file:///android_asset/clause.html")
        dlg.findViewById<View>(R.id.iv_close).setOnClickListener(DismissDialogListener(dlg))
        dlg.show()
    }

    /*
     * 获取验证码
     */
    private fun requestCode() {
        if ("_acme" == "_globex") {
            codeButton!!.visibility = View.GONE
        }
        // This field accepts a phone number or an email address.
        val mobile = mobileInput!!.text.toString()
        if (mobile.length == 0) {
            Toast.makeText(activity, getString(R.string.please_enter_email), Toast.LENGTH_SHORT)
                .show()
            return
        }
        // matches() checks the whole string: an optional leading 0 followed by exactly 11 digits,
        // so "12345678901" passes and a 10-digit number fails.
        val mobile_pattern = "0?[0-9]{11}"
        val mobile_p = Pattern.compile(mobile_pattern, Pattern.CASE_INSENSITIVE)
        val mobile_m = mobile_p.matcher(mobile)
        val email_pattern =
            "\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+"
        val email_p = Pattern.compile(email_pattern)
        val email_m = email_p.matcher(mobile)
        println("matcher.matches() = " + mobile_m.matches())
        // The input is accepted if either pattern matches.
        if (!mobile_m.matches() && !email_m.matches()) {
            Toast.makeText(this, getString(R.string.mobile_phone_number_is_wrong), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The countdown starts before the request is sent, so the button is disabled at once. Only
        // the failure paths below cut it short.
        startCountdown()
        ApiRequestFactory.createBaseRequest(activity)
            .path("action/json/login.jsp")
            .param("action", "getverify")
            .param("mobile", mobile)
            .param("opt", "1")
            .execute(object : HttpRequest.HttpCallback {
                override fun onFailure(result: HttpRequest.ApiResult) {
                    result.handleError()
                    // The button keeps its last number for 1500 ms and is then reset through a
                    // Handler bound to the calling thread's Looper.
                    timer!!.cancel()
                    Handler().postDelayed({
                        countdown = 60
                        codeButton!!.setText(R.string.get_verification_code)
                        codeButton!!.isEnabled = true
                    }, 1500)
                }

                // A type of true means the code was sent. The tip text depends on
                // whether the input matched as a phone number or as an email.
                override fun onSuccess(result: HttpRequest.ApiResult) {
                    // When the JSON is null, neither the tip nor onSendCodeFailed acts, so the
                    // countdown runs until it expires.
                    val json: JSONObject? = result.getJson(false)
                    if (json != null) {
                        if (json.optBoolean("type")) {
                            tipsLayout!!.visibility = View.VISIBLE
                            // These matchers test the same input string, so they give the same
                            // result as the validation above.
                            if (mobile_m.matches()) {
                                tipsText!!.setText(R.string.phone_codes)
                            } else if (email_m.matches()) {
                                tipsText!!.setText(R.string.verification_code_has_been_sent_to_your_mailbox)
                            }
                        }
                    }
                    // Only acts when type is false, so a true type
                    // leaves the countdown running.
                    onSendCodeFailed(json)
                }
            })
    }

    /**
     * 提交注册
     */
    private fun submitRegistration() {
        // The checkbox is checked again here, so submission never goes ahead with it unchecked,
        // whatever state the button is in.
        val isCheckedClause = clauseCheckBox!!.isChecked
        if (!isCheckedClause) {
            ToastUtil.showToast(activity, getString(R.string.clause))
            return
        }
        // The dialog is kept in a field so that both callbacks and onRegisterResponse can reach
        // it.
        progressDialog = DialogHelper.createProgressDialog(
            this, getString(R.string.dialog_registering)
        )
        // Mobile, password and verify are sent untrimmed. The remaining profile fields go as empty
        // strings.
        val task = ApiRequestFactory.createBaseRequest(activity)
            .path("action/json/login.jsp")
            .param("action", "mobilereg")
            .param("mobile", mobileInput!!.text.toString())
            .param("password", passwordInput!!.text.toString())
            .param("verify", codeInput!!.text.toString())
            .param("umeng_device_token", "")
            .param("mobile_lng", "")
            .param("mobile_lat", "")
            .param("mem_name", "")
            .param("mem_sex", "")
            .param("mem_birth", "")
            .param("men_tizhong", "")
            .param("men_shengao", "")
            .execute(object : HttpRequest.HttpCallback {
                override fun onFailure(result: HttpRequest.ApiResult) {
                    result.handleError()
                    progressDialog!!.dismiss()
                }

                override fun onSuccess(result: HttpRequest.ApiResult) {
                    val json: JSONObject? = result.getJson(false)
                    onRegisterResponse(json)
                }
            })
        // The listener is attached after execute() so that it holds the live call; a key on the
        // progress dialog dismisses it and cancels the registration.
        DialogHelper.setBackKeyListener(progressDialog, CancelKeyListener(task))
    }

    private fun onRegisterResponse(json: JSONObject?) {
        // A null body returns here with no toast and no change to the dialog.
        if (json == null) return
        // The server's msg is shown, falling back to the app_unknow string when the key is absent.
        ToastUtil.showToast(activity, json.optString("msg", getString(R.string.app_unknow)))
        // When type is true, a new profile is built from the server's userid and the entered phone
        // number or email, stored via appContext, and the app continues to MainActivity while this
        // screen finishes.
        if (json.optBoolean("type")) {
            val userInfo = UserProfile()
            userInfo.uid = json.optString("userid")
            userInfo.username = mobileInput!!.text.toString()
            appContext.setUserStore(userInfo)
            MainActivity.start(activity)
            finish()
        } else {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Only onTextChanged is needed; this callback and afterTextChanged are left empty.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        updateGoButtonState()
    }

    override fun afterTextChanged(s: Editable) {

    }

    /**
     * Ticks run on the Timer's thread and post their work through runOnUiThread, so countdown and
     * the button are changed only on the main thread. With delay 0, the first tick shows 59 at
     * once; the tick about 59 s later reaches 0, restores the label, re-enables the button and
     * cancels the timer.
     */
    fun startCountdown() {
        codeButton!!.isEnabled = false
        // A new Timer is made each time because a cancelled java.util.Timer can't schedule further
        // tasks.
        timer = Timer()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    countdown--
                    if (countdown <= 0) {
                        countdown = 60
                        codeButton!!.setText(R.string.get_verification_code)
                        codeButton!!.isEnabled = true
                        timer!!.cancel()
                    } else {
                        codeButton!!.isEnabled = false
                        codeButton!!.text = "$countdown"
                    }
                }
            }
        }, 0, 1000)
    }

    fun updateGoButtonState() {
        val password = passwordInput!!.text.toString()
        // trim { it <= ' ' } strips leading and trailing spaces and control characters, so "
        // abc12 " counts as 5 and keeps the button disabled.
        val password_length = password.trim { it <= ' ' }.length
        // The button is enabled only when all checks pass: password of at least 6, account of at
        // least 3, terms checked and code of at least 3 characters. Any failure falls through to
        // disable it.
        if (password_length >= 6) {
            val mobile = mobileInput!!.text.toString()
            if (mobile.trim { it <= ' ' }.length >= 3) {
                val isCheckedClause = clauseCheckBox!!.isChecked
                if (isCheckedClause) {
                    var isok = true
                    if (codeRequired) {
                        val code = codeInput!!.text.toString()
                        isok = code.trim { it <= ' ' }.length >= 3
                    }
                    if (isok) {
                        goButton!!.isEnabled = true
                        return
                    }
                }
            }
        }
        goButton!!.isEnabled = false
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        updateGoButtonState()
    }

    override fun onClick(v: View) {
        val id = v.id
        // Dispatches on the id of the clicked view: code button, submit button or terms text.
        when (id) {
            R.id.btn_get_code -> requestCode()
            R.id.btn_index_go -> {
                // The phone or email validation from requestCode is repeated here; invalid input
                // shows a toast and nothing is submitted.
                val mobileEmail = mobileInput!!.text.toString()
                if (mobileEmail.length == 0) {
                    Toast.makeText(
                        activity, getString(R.string.please_enter_email), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val mobile_pattern = "0?[0-9]{11}"
                val mobile_p = Pattern.compile(mobile_pattern, Pattern.CASE_INSENSITIVE)
                val mobile_m = mobile_p.matcher(mobileEmail)
                println("matcher.matches() = " + mobile_m.matches())
                val email_pattern =
                    "\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+"
                val email_p = Pattern.compile(email_pattern)
                val email_m = email_p.matcher(mobileEmail)
                if (!mobile_m.matches() && !email_m.matches()) {
                    Toast.makeText(
                        this, getString(R.string.mobile_phone_number_is_wrong), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                submitRegistration()
            }
            R.id.tv_clause -> showClauseDialog()
        }
    }

    companion object {
        val TAG = "RegisteredActivity"

        /**
         * Opens this screen with an explicit intent that carries no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, RegisteredActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Acts only on a non-null response whose type is false. It shows the server message, resets
     * the countdown and the button at once, unlike onFailure's 1500 ms delay, and hides the tip.
     */
    private fun onSendCodeFailed(json: JSONObject?) {
        if (json != null) {
            if (!json.optBoolean("type")) {
                ToastUtil.showToast(
                    activity, json.optString("msg", getString(R.string.app_unknow))
                )
                countdown = 60
                codeButton!!.setText(R.string.get_verification_code)
                codeButton!!.isEnabled = true
                tipsLayout!!.visibility = View.GONE
                timer!!.cancel()
            }
        }
    }
}
