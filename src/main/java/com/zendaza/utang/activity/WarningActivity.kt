/*
 * Lets the user edit one alert limit for a sensor (hyperglycemia, hypoglycemia or severe
 * hypoglycemia, chosen by alertType), along with that limit's mute switch, mute-recovery value and
 * three warning check boxes, then send the result to a connected BLE device. onCreate reads the
 * type and sensor id from the intent, then runs bindViews and populateSettings in that order.
 * populateSettings fills the views from the sensor's stored AppropriateLimits, or defaults, and
 * from LimitsSettings. The edit dialogs change only the views. Saving copies the views into the
 * limits record and LimitsSettings and sends the limits, and it stores both only after the device
 * reports status 12202.
 */
package com.zendaza.utang.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import com.vellanor.ble.sdk.core.entity.AppropriateLimits
import com.vellanor.ble.sdk.core.entity.LimitsSettings
import com.d.a.a.a.sensordb.SensorRecordHelper
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.ToastUtil
import com.zendaza.utang.util.UnitConverter
import com.zendaza.xuetang.R

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class WarningActivity : BaseActivity(), DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Labels for durationPicker. The picker's index selects one, and its integer value becomes
     * timeView's text and later the saved muteRecovery.
     */
    private val durationOptions = arrayOf("15", "30", "60", "120", "180")
    private var lineValueView: TextView? = null
    private var timeView: TextView? = null
    private var voiceCheckBox: AppCompatCheckBox? = null
    private var dingDongCheckBox: AppCompatCheckBox? = null
    private var shockCheckBox: AppCompatCheckBox? = null
    private var muteSwitch: SwitchCompat? = null
    /**
     * Set once in onCreate, defaulting to hyperglycemiaType. It picks which limit field and which
     * LimitsSettings group are read and written. A value other than 1, 2 or 3 matches no branch,
     * so nothing is loaded for it and no limit field is saved.
     */
    private var alertType = 0
    private var sensorId: String? = null
    /**
     * Tells the shared DialogInterface onClick which dialog was opened: 1 for the line dialog, 2
     * for the duration picker.
     */
    private var pendingAction = 0
    private var alertDialog: AlertDialog? = null
    private var durationPicker: NumberPicker? = null
    private var dialogView: View? = null
    private var visibilityLayout: LinearLayout? = null
    private val handler = Handler()
    /**
     * Posted 200 ms after the line dialog is shown, so the soft keyboard is toggled once the
     * dialog's EditText is on screen.
     */
    private val showKeyboardRunnable = Runnable {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Must run after setContentView and after alertType is read, since it looks up views and
     * titles the toolbar by type. Only sw_mute gets a click listener here. The picker dialog's OK
     * button goes to this activity's DialogInterface onClick, and Cancel just closes it.
     */
    private fun bindViews() {
        muteSwitch = findViewById<View>(R.id.sw_mute) as SwitchCompat
        lineValueView = findViewById<View>(R.id.tv_line_value) as TextView
        timeView = findViewById<View>(R.id.tv_time) as TextView
        voiceCheckBox = findViewById<View>(R.id.cb_voice) as AppCompatCheckBox
        dingDongCheckBox = findViewById<View>(R.id.cb_ding_dong) as AppCompatCheckBox
        shockCheckBox = findViewById<View>(R.id.cb_shock) as AppCompatCheckBox
        visibilityLayout = findViewById<View>(R.id.ll_visibility) as LinearLayout
        muteSwitch!!.setOnClickListener(this)
        val builder = AlertDialog.Builder(this)
        dialogView = layoutInflater.inflate(R.layout.activity_sugar_control_target_dialog, null)
        durationPicker = dialogView!!.findViewById<View>(R.id.np_left) as NumberPicker
        alertDialog = builder.setView(dialogView).setPositiveButton(R.string.app_ok, this).setNegativeButton(R.string.app_cancel, null).create()
        // For an alertType outside the three constants, setupToolbar is never called.
        val mToolbar: Toolbar?
        when (alertType) {
            hyperglycemiaType -> {
                mToolbar = setupToolbar()
                mToolbar?.title = getString(R.string.control_sugar_set_high)
            }
            hypoglycemiaType -> {
                mToolbar = setupToolbar()
                mToolbar?.title = getString(R.string.control_sugar_set_low)
            }
            severeHypoglycemiaType -> {
                mToolbar = setupToolbar()
                mToolbar?.title = getString(R.string.control_sugar_set_severe_low)
            }
        }
        (findViewById<View>(R.id.tv_activity_warning) as TextView).text = UnitConverter.getUnitLabel(activity)
    }

    /**
     * Needs bindViews first, because it uses durationPicker, alertDialog and the bound views. A
     * default limits record made when none is stored is only displayed here, never saved.
     */
    private fun populateSettings() {
        // Picker values are indices 0 to 4 into durationOptions, and the labels show the option
        // strings.
        durationPicker!!.displayedValues = durationOptions
        durationPicker!!.minValue = 0
        durationPicker!!.maxValue = durationOptions.size - 1
        var limit: AppropriateLimits? = SensorRecordHelper.findBySensorId(appContext, sensorId)
        if (limit == null) {
            limit = AppropriateLimits.createDefault()
        }
        when (alertType) {
            hyperglycemiaType -> {
                val lineValue = UnitConverter.toUnitInt(activity, limit!!.hyperglycemia)
                // String.format without a Locale uses the default locale, so the shown line can
                // contain a decimal comma, which the parsing code later turns into a dot.
                val line = String.format("%1.1f", lineValue)
                lineValueView!!.text = line
                alertDialog!!.setTitle(getString(R.string.gaotang))
                // Each row reads the group matching alertType, and LimitsSettings.load is called
                // again for every field.
                muteSwitch!!.isChecked = LimitsSettings.load(activity).highLimits.isPermanentlyMuted
                timeView!!.text = "" + LimitsSettings.load(activity).highLimits.muteRecovery
                voiceCheckBox!!.isChecked = LimitsSettings.load(activity).highLimits.isWarningOnes
                dingDongCheckBox!!.isChecked = LimitsSettings.load(activity).highLimits.isWarningTens
                shockCheckBox!!.isChecked = LimitsSettings.load(activity).highLimits.isWarningHundreds
            }
            hypoglycemiaType -> {
                val lineValue = UnitConverter.toUnitInt(activity, limit!!.hypoglycemia)
                val line = String.format("%1.1f", lineValue)
                lineValueView!!.text = line
                alertDialog!!.setTitle(getString(R.string.ditang))
                muteSwitch!!.isChecked = LimitsSettings.load(activity).lowLimits.isPermanentlyMuted
                timeView!!.text = "" + LimitsSettings.load(activity).lowLimits.muteRecovery
                voiceCheckBox!!.isChecked = LimitsSettings.load(activity).lowLimits.isWarningOnes
                dingDongCheckBox!!.isChecked = LimitsSettings.load(activity).lowLimits.isWarningTens
                shockCheckBox!!.isChecked = LimitsSettings.load(activity).lowLimits.isWarningHundreds
            }
            severeHypoglycemiaType -> {
                val lineValue = UnitConverter.toUnitInt(activity, limit!!.severeHypoglycemia)
                lineValueView!!.text = String.format("%1.1f", lineValue)
                alertDialog!!.setTitle(getString(R.string.yanzhongdixutang))
                muteSwitch!!.isChecked = LimitsSettings.load(activity).severeLowLimits.isPermanentlyMuted
                timeView!!.text = "" + LimitsSettings.load(activity).severeLowLimits.muteRecovery
                voiceCheckBox!!.isChecked = LimitsSettings.load(activity).severeLowLimits.isWarningOnes
                dingDongCheckBox!!.isChecked = LimitsSettings.load(activity).severeLowLimits.isWarningTens
                shockCheckBox!!.isChecked = LimitsSettings.load(activity).severeLowLimits.isWarningHundreds
            }
        }
        // Hides the recovery and warning options while muted, matching the switch handling in
        // onClick.
        visibilityLayout!!.visibility = if (muteSwitch!!.isChecked) View.GONE else View.VISIBLE
    }

    /**
     * Builds a new dialog on each tap. OK checks the typed value against the sensor's stored
     * limits, not any unsaved edits. On success it only updates lineValueView, and nothing is
     * stored until tv_save.
     */
    private fun showLineDialog() {
        val editText = EditText(this)
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        editText.setText(lineValueView!!.text)
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle(this@WarningActivity.getString(R.string.warning_line))
        builder.setView(editText)
        // Closing with empty, whitespace-only or non-numeric text changes nothing. Any rejected
        // value leaves the shown line unchanged and shows a toast.
        builder.setPositiveButton(R.string.app_ok) { _, which ->
            val line = editText.text.toString()
            val str = line.trim { it <= ' ' }
            if ("" != str) {
                val df = DecimalFormat(".0", DecimalFormatSymbols(Locale.US))
                // Rounds to one decimal place before validation, e.g. "7.23" becomes 7.2. The
                // shown line may have the locale's decimal comma.
                val value = df.format(str.replace(',', '.').toFloatOrNull() ?: return@setPositiveButton).toFloat()
                var limit: AppropriateLimits? = SensorRecordHelper.findBySensorId(appContext, sensorId)
                if (limit == null) {
                    limit = AppropriateLimits.createDefault()
                }
                // Example: "7.2" gives value 7.2f, and 72.0 is passed to fromUnitDouble. The
                // result is compared in that form with the stored limit fields and with the bounds
                // 17 and 250.
                val result = UnitConverter.fromUnitDouble(activity, (value * 10).toDouble())
                when (alertType) {
                    hyperglycemiaType -> {//设置高糖值
                        // A high line must be strictly above both lower limits and at most 250.
                        // The order of the checks decides which toast appears when several fail.
                        if (result <= limit!!.severeHypoglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.warning_warn_txt_1, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        if (result <= limit.hypoglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.warning_warn_txt_2, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        if (result > 250) {
                            val warn = this@WarningActivity.getString(R.string.warning_warn_txt_6)
                            val text = String.format(warn, UnitConverter.toUnitInt(activity, 17), UnitConverter.toUnitInt(activity, 250))
                            Toast.makeText(this@WarningActivity, text, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                    }
                    hypoglycemiaType -> {//设置低糖值
                        // A low line must lie strictly between the severe limit and the high
                        // limit. No absolute bound is checked for it.
                        if (result <= limit!!.severeHypoglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.您设置的低糖告警值不能低于严重低糖告警值, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        if (result >= limit.hyperglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.您设置的低糖告警值不能高于高糖告警值, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                    }
                    severeHypoglycemiaType -> {//设置严重低糖值
                        // A severe line must be at least 17 and below both the low and high
                        // limits. This check shares warning_warn_txt_6, which shows the 17 to 250
                        // range in display units, with the high line's upper-bound check.
                        if (result < 17) {
                            val warn = this@WarningActivity.getString(R.string.warning_warn_txt_6)
                            val text = String.format(warn, UnitConverter.toUnitInt(activity, 17), UnitConverter.toUnitInt(activity, 250))
                            Toast.makeText(this@WarningActivity, text, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        if (result >= limit!!.hypoglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.warning_warn_txt_4, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        if (result >= limit.hyperglycemia) {
                            Toast.makeText(this@WarningActivity, R.string.warning_warn_txt_5, Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                    }
                }
                // Float.toString always uses a dot, e.g. "7.2", so this text and the
                // locale-formatted text from populateSettings can differ in separator.
                lineValueView!!.text = value.toString()
            }
        }
        builder.setNegativeButton(R.string.app_cancel, null)
        builder.create().show()
        // The delay lets the dialog attach before the keyboard is toggled.
        handler.postDelayed(showKeyboardRunnable, 200L)
    }

    /**
     * Only the duration picker dialog uses this listener. Action 1 does nothing because the line
     * dialog handles its own OK. Example: picker index 2 sets timeView to "60".
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (pendingAction) {
            1 -> {
            }
            2 -> timeView!!.text = "" + durationOptions[durationPicker!!.value].toInt()
        }
    }

    /**
     * Handles taps by view id. Apart from sw_mute, this code sets no listeners for these ids.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_line//设置告警值
            -> {
                pendingAction = 1
                showLineDialog()
            }
            // Tapping the row flips the switch programmatically, so the options layout is shown or
            // hidden here to match.
            R.id.ll_permanent//静音
            -> if (muteSwitch!!.isChecked) {
                muteSwitch!!.isChecked = false
                visibilityLayout!!.visibility = View.VISIBLE
            } else {
                muteSwitch!!.isChecked = true
                visibilityLayout!!.visibility = View.GONE
            }
            R.id.ll_recovery//恢复时间
            -> {
                pendingAction = 2
                // The picker is preset from the saved value, not from timeView, so an unsaved
                // earlier pick is not shown. A saved value that is not one of the options leaves
                // the picker at its previous index.
                var muteRecovery = 0
                when (alertType) {
                    hyperglycemiaType -> //高糖
                        muteRecovery = LimitsSettings.load(activity).highLimits.muteRecovery
                    hypoglycemiaType -> //低糖
                        muteRecovery = LimitsSettings.load(activity).lowLimits.muteRecovery
                    severeHypoglycemiaType -> //严重低糖
                        muteRecovery = LimitsSettings.load(activity).severeLowLimits.muteRecovery
                }
                // picker indices follow durationOptions
                when (muteRecovery) {
                    15 -> durationPicker!!.value = 0
                    30 -> durationPicker!!.value = 1
                    60 -> durationPicker!!.value = 2
                    120 -> durationPicker!!.value = 3
                    180 -> durationPicker!!.value = 4
                }
                alertDialog!!.show()
            }
            // The switch has already toggled itself when its click arrives, so only the layout
            // visibility needs syncing.
            R.id.sw_mute
            -> if (muteSwitch!!.isChecked) {
                visibilityLayout!!.visibility = View.GONE
            } else {
                visibilityLayout!!.visibility = View.VISIBLE
            }
            // Builds the new settings, sends them to the device and stores them only after the
            // device confirms.
            R.id.tv_save//保存并发送至设备
            -> {
                val limitsSettings = LimitsSettings.load(activity)
                // A newly created default record is given this sensor's id, so the record stored
                // later belongs to it.
                var limit: AppropriateLimits? = SensorRecordHelper.findBySensorId(appContext, sensorId)
                if (limit == null) {
                    limit = AppropriateLimits.createDefault()
                    limit!!.sensorId = sensorId
                }
                // The text is populateSettings' locale format (maybe with a decimal comma) or the
                // line dialog's toString() of a Float.
                val line = lineValueView!!.text.toString().replace(',', '.').toDouble()
                // The line is converted back from display units before being scaled by ten.
                val rawLineValue = UnitConverter.fromUnitDouble(activity, line)
                when (alertType) {
                    hyperglycemiaType -> {
                        // The mute state is always written. The recovery time and warning flags
                        // below are written only when unmuted, so muting keeps their earlier
                        // stored values.
                        limitsSettings.highLimits.isPermanentlyMuted = muteSwitch!!.isChecked
                        // toInt truncates toward zero; for example, 71.99 is stored as 71.
                        limit.hyperglycemia = (rawLineValue * 10).toInt()
                    }
                    hypoglycemiaType -> {
                        limitsSettings.lowLimits.isPermanentlyMuted = muteSwitch!!.isChecked
                        limit.hypoglycemia = (rawLineValue * 10).toInt()
                    }
                    severeHypoglycemiaType -> {
                        limitsSettings.severeLowLimits.isPermanentlyMuted = muteSwitch!!.isChecked
                        limit.severeHypoglycemia = (rawLineValue * 10).toInt()
                    }
                }
                if (!muteSwitch!!.isChecked) {
                    when (alertType) {
                        hyperglycemiaType -> {
                            // timeView holds an integer string, set either by populateSettings or
                            // by the picker.
                            limitsSettings.highLimits.muteRecovery = timeView!!.text.toString().toInt()
                            Log.e("cbVoice", "--" + voiceCheckBox!!.isChecked)
                            limitsSettings.highLimits.isWarningOnes = voiceCheckBox!!.isChecked
                            Log.e("cbDingDong", "--" + dingDongCheckBox!!.isChecked)
                            limitsSettings.highLimits.isWarningTens = dingDongCheckBox!!.isChecked
                            Log.e("cbShock", "--" + shockCheckBox!!.isChecked)
                            limitsSettings.highLimits.isWarningHundreds = shockCheckBox!!.isChecked
                        }
                        hypoglycemiaType -> {
                            limitsSettings.lowLimits.muteRecovery = timeView!!.text.toString().toInt()
                            limitsSettings.lowLimits.isWarningOnes = voiceCheckBox!!.isChecked
                            limitsSettings.lowLimits.isWarningTens = dingDongCheckBox!!.isChecked
                            limitsSettings.lowLimits.isWarningHundreds = shockCheckBox!!.isChecked
                        }
                        severeHypoglycemiaType -> {
                            limitsSettings.severeLowLimits.muteRecovery = timeView!!.text.toString().toInt()
                            limitsSettings.severeLowLimits.isWarningOnes = voiceCheckBox!!.isChecked
                            limitsSettings.severeLowLimits.isWarningTens = dingDongCheckBox!!.isChecked
                            limitsSettings.severeLowLimits.isWarningHundreds = shockCheckBox!!.isChecked
                        }
                    }
                }
                // Sends only when the BLE manager is active and its device serial equals sensorId.
                // Otherwise nothing is sent or stored and a toast is shown.
                if (appContext.bleManager.isActive && appContext.bleManager.deviceSerial == sensorId) {
                    val dialog = DialogHelper.createProgressDialog(activity, getString(R.string.Warning_Activity_tips_2))
                    appContext.bleManager.bleDevice.sendLimits(limit)
                    // Status 12202 leads to the store-and-finish path. Status 12204 only dismisses
                    // the progress dialog and shows a toast, leaving the screen and its edits
                    // open. Other statuses are ignored.
                    appContext.bleManager.addConnectStateListener { progress ->
                        if (progress == 12202) {
                            // Dismissing the dialog, storing and finishing are posted to the UI
                            // thread with runOnUiThread.
                            this@WarningActivity.runOnUiThread {
                                dialog.dismiss()
                                limit!!.setId(0)
                                limit!!.setIsUpdate(0)
                                // Local storage happens only here, after the device's confirmation
                                // status, so a failed send leaves the stored record and
                                // LimitsSettings unchanged.
                                SensorRecordHelper.saveSensorRecord(activity, limit)
                                limitsSettings.save()
                                // Notifies receivers registered with LocalBroadcastManager for
                                // these two actions.
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(ControlSugarTargetActivity.getActionName()))
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent("WarningDialogActivity"))
                                finish()
                            }
                        } else if (progress == 12204) {
                            this@WarningActivity.runOnUiThread {
                                dialog.dismiss()
                                ToastUtil.showToast(activity, this@WarningActivity.getString(R.string.warning_activity_tip_1))
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.warning_not_device, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning)
        // alertType must be read before bindViews, which sets the toolbar title from it.
        alertType = this.intent.getIntExtra(EXTRA_TYPE_KEY, hyperglycemiaType)
        sensorId = intent.getStringExtra(EXTRA_SENSOR_ID_KEY)
        bindViews()
        populateSettings()
    }

    companion object {
        val EXTRA_TYPE_KEY = "ARG_TYPE"
        val hyperglycemiaType = 1
        val hypoglycemiaType = 2
        val severeHypoglycemiaType = 3
        private val EXTRA_SENSOR_ID_KEY = "ARG_SENSOR_ID"

        /**
         * The type is expected to be one of the three type constants. The sensor id selects the
         * stored limits and must equal the device serial for saving to send anything.
         */
        fun start(context: Context, type: Int, sensorId: String) {
            val intent = Intent(context, WarningActivity::class.java)
            intent.putExtra(EXTRA_TYPE_KEY, type)
            intent.putExtra(EXTRA_SENSOR_ID_KEY, sensorId)
            context.startActivity(intent)
        }
    }
}
