/*
 * Shows the four glucose alert limits stored for one sensor and lets the user edit the 2-hour
 * postprandial limit in place. It is started through launch() with a SensorInfo extra. onCreate
 * registers a local receiver whose action is TAG, reads the extra, binds the views and fills them
 * from the stored limits, or from the defaults when none are stored. The high, low and severe-low
 * rows open WarningActivity. The postprandial row opens a numeric dialog; an accepted value is
 * sent to the connected device over BLE, then saved and broadcast under TAG, so that
 * showSensorValues runs again.
 */
package com.zendaza.utang.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.telvitia.sdk.ble.core.listener.ProgressListener
import com.d.a.a.a.sensordb.SensorRecordHelper
import com.vellanor.ble.sdk.core.entity.AppropriateLimits
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.ToastUtil
import com.zendaza.utang.util.UnitConverter
import com.zendaza.xuetang.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class ControlSugarTargetActivity : BaseActivity(), View.OnClickListener {
    private var sensorInfo: SensorInfo? = null
    private var receiver: RefreshReceiver? = null
    private val handler = Handler()
    /**
     * Toggles the soft keyboard. showEditDialog posts it 200 ms after showing the dialog, so it
     * runs once the dialog is on screen.
     */
    private val keyboardToggler = Runnable {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    companion object {
        private val TAG = "ControlSugarTargetActivity"
        /**
         * Key for the Serializable SensorInfo that launch() puts in and onCreate reads back.
         */
        private val EXTRA_SENSOR_INFO = "ARG_BG_SENSOR_INFO"

        fun launch(context: Context, info: SensorInfo) {
            val intent = Intent(context, ControlSugarTargetActivity::class.java)
            intent.putExtra(EXTRA_SENSOR_INFO, info)
            context.startActivity(intent)
        }

        /**
         * TAG also serves as the broadcast action that RefreshReceiver filters on, so any local
         * broadcast with this action makes an open instance redraw its limits.
         */
        fun getActionName(): String {
            return TAG
        }
    }

    /**
     * Must run after setContentView. The postprandial value gets its unit from this separate label
     * view, while the other three rows append the unit to their text.
     */
    private fun initViews() {
        gaoTangView = findViewById<View>(R.id.tv_gaotang) as TextView
        canhou2hView = findViewById<View>(R.id.tv_canhou2h) as TextView
        diTangView = findViewById<View>(R.id.tv_ditang) as TextView
        yanZhongDiTangView = findViewById<View>(R.id.tv_yanzhongditang) as TextView
        val unitView = findViewById<View>(R.id.tv_canhou2h_unit) as TextView
        unitView.text = UnitConverter.getUnitLabel(activity)

        val toolbar = setupToolbar()
        toolbar?.setTitle(R.string.sugar_control_target_title)
    }


    private var gaoTangView: TextView? = null
    private var canhou2hView: TextView? = null
    private var diTangView: TextView? = null
    private var yanZhongDiTangView: TextView? = null


    /**
     * Needs sensorInfo and the views to be set, so it runs only after initViews in onCreate.
     * String.format uses the default locale and may write a decimal comma, which the edit dialog
     * later has to accept because it prefills from this text.
     */
    private fun showSensorValues() {
        var limits: AppropriateLimits? =
            SensorRecordHelper.findBySensorId(appContext, sensorInfo!!.sensorId)
        if (limits == null) {
            // no stored limits for this sensor, fall back to the defaults
            limits = AppropriateLimits.createDefault()
        }

        val unit = UnitConverter.getUnitLabel(activity)

        val gaotangFloat = UnitConverter.toUnitInt(activity, limits!!.hyperglycemia)
        gaoTangView!!.text = String.format("%1.1f", gaotangFloat) + unit

        val canhou2hFloat =  UnitConverter.toUnitInt(activity, limits!!.getPostprandial2Hour())
        canhou2hView!!.setText("" + String.format("%1.1f", canhou2hFloat))


        val dtFloat = UnitConverter.toUnitInt(activity, limits!!.getHypoglycemia())
        diTangView!!.text = String.format("%1.1f", dtFloat) + unit

        val dtyzFloat = UnitConverter.toUnitInt(activity,limits!!.getSevereHypoglycemia())
        yanZhongDiTangView!!.setText(String.format("%1.1f", dtyzFloat) + unit)
    }


    // back button and the limit rows
    override fun onClick(view: View) {
        // Only the postprandial limit is edited here. The other three rows pass the sensor id to
        // WarningActivity, which handles the change.
        when (view.id) {

            R.id.tv_head_back -> finish()
            R.id.ll_gaotang -> WarningActivity.start(activity, WarningActivity.hyperglycemiaType, sensorInfo!!.sensorId)
            R.id.ll_canhou2h -> showEditDialog()

            R.id.ll_ditang -> WarningActivity.start(activity, WarningActivity.hypoglycemiaType, sensorInfo!!.sensorId)
            R.id.ll_yanzhongditang -> WarningActivity.start(activity, WarningActivity.severeHypoglycemiaType, sensorInfo!!.sensorId)
        }
    }

    /**
     * Rereads and redraws all four limits on each TAG broadcast, including the one this activity
     * sends after a successful save.
     */
    inner class RefreshReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            showSensorValues()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_sugar_target)
        receiver = RefreshReceiver()
        // Stays registered for the activity's lifetime and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver!!, IntentFilter(TAG))
        // The activity has to be started with this extra, as launch() does; the non-null cast
        // fails without it.
        sensorInfo = intent.getSerializableExtra(EXTRA_SENSOR_INFO) as SensorInfo
        initViews()
        showSensorValues()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver!!)
    }

    private fun showEditDialog() {

        val ctx = this
        val editText = EditText(ctx)
        // Limits the entry to 5 characters, prefilled with the displayed postprandial value.
        val fArray = arrayOfNulls<InputFilter>(1)
        fArray[0] = InputFilter.LengthFilter(5) //设置最大长度
        editText.filters = fArray
        editText.setText(canhou2hView!!.text)
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        val dialog = AlertDialog.Builder(ctx)
        dialog.setCancelable(true)
        dialog.setTitle(getString(R.string.warning_line))
        dialog.setView(editText)
        dialog.setPositiveButton(R.string.app_ok, DialogInterface.OnClickListener { dialog, which ->

            var inputStr = editText.text.toString()
            inputStr = inputStr.trim()
            // A blank or non-numeric entry leaves the limits unchanged; the dialog still closes.
            // The prefilled value may have the locale's decimal comma.
            if ("" == inputStr) return@OnClickListener
            // For example, a prefilled "7,8" becomes "7.8" and parses to 7.8f.
            val inputFlt = inputStr.replace(',', '.').toFloatOrNull() ?: return@OnClickListener
            // Rounds to one decimal place with a dot separator. The default rounding mode is
            // half-even, so 7.86 gives "7.9".
            val ft = DecimalFormat(".0", DecimalFormatSymbols(Locale.US))
            val fInputStr = ft.format(inputFlt)
            var limits: AppropriateLimits? =
                SensorRecordHelper.findBySensorId(appContext, sensorInfo!!.sensorId)
            if (limits == null) {
                limits = AppropriateLimits.createDefault()
            }
            // The accepted range is the stored values 17 and 250 converted to the display unit. An
            // out-of-range entry shows both bounds in a toast and is dropped.
            if (java.lang.Float.parseFloat(fInputStr) < UnitConverter.toUnitInt(activity, 17)
                    || java.lang.Float.parseFloat(fInputStr) > UnitConverter.toUnitInt(activity, 250)) {
                var min: Double
                var max: Double
                min =  UnitConverter.toUnitInt(activity, 17)
                max = UnitConverter.toUnitInt(activity, 250)
                Toast.makeText(this, String.format(getString(R.string.warning_warn_txt_6), min, max),
                        Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            // Sending needs an active BLE connection to the device whose serial equals this
            // sensor's id. Otherwise nothing is changed.
            if (!appContext.bleManager.isActive()
                    || appContext.bleManager.deviceSerial != sensorInfo!!.sensorId) {
                Toast.makeText(this, R.string.warning_not_device,
                        Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }
            // The rounded display value is scaled by 10 to an int before converting back, so "7.9"
            // becomes 79 when it is passed to fromUnitInt.
            limits!!.setPostprandial2Hour( UnitConverter.fromUnitInt(appContext, (java.lang.Float.parseFloat(fInputStr) * 10).toInt()))

            // Stays up until the listener below sees status 12202 or 12204. Any other status
            // leaves it showing.
            val pd = DialogHelper.createProgressDialog(activity,
                    getString(R.string.Warning_Activity_tips_2))
            appContext.bleManager.getBleDevice().sendLimits(limits)
            // A new listener is added each time a value is sent. Status 12202 is handled as
            // success; 12204 only dismisses the dialog and shows a failure tip.
            appContext.bleManager.addConnectStateListener(object : ProgressListener {
                override fun onProgress(status: Int) {
                    if (status == 12202) {
                        // All view and dialog work is posted to the UI thread.
                        runOnUiThread {
                            pd.dismiss()
                            val limitFlt =  UnitConverter.toUnitInt(activity,limits!!.getPostprandial2Hour())
                            canhou2hView!!.text = "" + String.format("%1.1f", limitFlt)

                            // The record is saved only after the device confirms. The broadcast
                            // then makes RefreshReceiver redraw every row from the saved limits.
                            limits!!.setIsUpdate(0)
                            SensorRecordHelper.saveSensorRecord(activity, limits)

                            val broadcastIntent = Intent(ControlSugarTargetActivity.getActionName())
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcastIntent)
                        }
                    } else if (status == 12204) {
                        runOnUiThread {
                            pd.dismiss()
                            ToastUtil.showToast(activity, getString(R.string.warning_activity_tip_1))
                        }
                    }
                }

            })

        })
        // Cancel only dismisses the dialog, and the limits stay as they were.
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        // Opens the keyboard for the EditText shortly after the dialog shows.
        handler.postDelayed(keyboardToggler, 200)
    }

}
