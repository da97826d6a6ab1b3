/*
 * Records an insulin entry: the user picks a medicine from a resource list or types a custom name,
 * enters a dose, and chooses a date and time, and the result is uploaded as a UserRecord. onCreate
 * calls initViews and then loadRecord, which prefills the views with the current moment or with an
 * existing record passed in the intent. Clicks go through one onClick that opens dialogs, and each
 * dialog writes its result back into a view. The chosen date and time live as Date objects in the
 * view tags. saveRecord later merges them, builds a JSON behavior string, uploads the record, and
 * closes the screen on success.
 */
package com.zendaza.utang.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.lorrorix.framework.util.HttpRequest.ApiResult
import com.lorrorix.framework.util.HttpRequest.HttpCallback
import com.telrezo.ble.data.storage.DateFormats
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.vellanor.ble.sdk.core.entity.UserRecord
import com.zendaza.utang.chart.DatePickerDialogHandler
import com.zendaza.utang.chart.TimePickerHelper
import com.zendaza.utang.util.DateHelper
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.GlucoseRecordSync
import com.zendaza.utang.util.NumberValidator
import com.zendaza.utang.util.ToastUtil
import com.zendaza.xuetang.R
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays
import java.util.Calendar
import java.util.Date

/**
 * The activity is its own click listener, so every clickable view goes through onClick, which
 * dispatches on the view id.
 */
class RecordInsulinActivity : BaseActivity(), View.OnClickListener {
    private lateinit var medicineView: TextView
    private lateinit var doseView: TextView
    /**
     * timeView and measureDateView show formatted text, but their tag holds the real Date.
     * saveRecord and showDatePicker read the tag, and loadRecord sets both tags before anything
     * else can read them.
     */
    private lateinit var timeView: TextView
    private lateinit var measureDateView: TextView

    /**
     * The visibility of this layout marks that the custom medicine entry was chosen.
     * showMedicineDialog toggles it, and both the save validation and saveRecord branch on it.
     */
    private lateinit var customizeLayout: LinearLayout

    private lateinit var customizeView: TextView

    private lateinit var unitView: TextView

    /**
     * Assigned only when an existing record arrives in the "data" extra. Otherwise saveRecord
     * creates a fresh one, and it checks isInitialized to decide.
     */
    private lateinit var record: UserRecord

    private lateinit var sensorInfo: SensorInfo

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_record_insulin)
        this.initViews()
        // A JSONException from parsing the stored behavior is only printed. Any views already
        // filled before the failure keep their values.
        try {
            this.loadRecord()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun initViews() {
        val toolbar = this.setupToolbar()
        toolbar?.setTitle(R.string.record_insulin_title)
        findViewById<View>(R.id.fl_medicine).setOnClickListener(this)
        findViewById<View>(R.id.fl_medicine_dose).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)
        medicineView = findViewById(R.id.tv_medicine)
        doseView = findViewById(R.id.tv_dose)
        timeView = findViewById(R.id.tv_time)
        unitView = findViewById(R.id.tv_unit)
        measureDateView = findViewById(R.id.tv_measure_date)

        customizeLayout = findViewById(R.id.fl_customize)
        customizeView = findViewById(R.id.tv_customize)
        customizeLayout.setOnClickListener(this)

        timeView.setOnClickListener(this)
        measureDateView.setOnClickListener(this)
    }

    @Throws(JSONException::class)
    private fun loadRecord() {
        // Both pickers default to the current moment. If an existing record is passed, the code
        // below overwrites these values with the record's timestamp.
        val now = System.currentTimeMillis()
        val nowDate = Date(now)
        this.timeView.text = DateFormats.timeFormat.format(nowDate)
        this.timeView.tag = nowDate
        this.measureDateView.text = DateFormats.monthDayFormat.format(nowDate)
        this.measureDateView.tag = nowDate

        // The caller must supply a SensorInfo under "bg_Sensor_Info", because the cast to a
        // non-null type fails without it.
        this.sensorInfo = intent.getSerializableExtra("bg_Sensor_Info") as SensorInfo

        // With no "data" extra the method returns early and record stays uninitialized, so the
        // screen acts as a new entry.
        record = intent.getSerializableExtra("data") as UserRecord?
            ?: return

        val timestamp = record.timestamp

        val recordDate = Date(timestamp)

        timeView.text = DateFormats.timeFormat.format(recordDate)
        timeView.tag = recordDate

        measureDateView.text = DateFormats.monthDayFormat.format(recordDate)
        measureDateView.tag = recordDate

        val behavior = record.behavior

        // behavior holds JSON with "name" and "value" keys, and optString yields an empty string
        // for a missing key. For example, {"name":"A","value":"4"} shows A as the medicine and 4
        // as the dose.
        val json = JSONObject(behavior)
        val name = json.optString("name")
        val dose = json.optString("value")

        medicineView.text = name
        doseView.text = dose
    }

    private fun showDoseDialog() {

        val editText = EditText(this)
        // Input is limited to 8 characters and uses a numeric keyboard that allows a decimal
        // point.
        val filters: Array<InputFilter> = arrayOf(InputFilter.LengthFilter(8))
        editText.filters = filters
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.gravity = Gravity.CENTER

        val dose = doseView.text.toString()
        // The current dose is prefilled only when it is numeric, so non-numeric text in the dose
        // view is not copied into the editor.
        if (NumberValidator.isNumeric(dose)) {
            editText.setText(dose)
        } else {
            editText.setText("")
        }

        AlertDialog.Builder(this).apply {
            setCancelable(true)
            setTitle(this@RecordInsulinActivity.getString(R.string.dose))
            setView(editText)
            setPositiveButton(R.string.app_ok, DialogInterface.OnClickListener { _, _ ->
                val trim = editText.text.toString().trim { it <= ' ' }
                if (trim != "") {
                    this@RecordInsulinActivity.doseView.text = trim
                }
            })
            setNegativeButton(R.string.app_cancel, null)
        }.create().show()
    }

    private fun saveRecord() {
        if (!this::record.isInitialized) record = UserRecord()

        val measureDate = measureDateView.tag as Date
        val time = timeView.tag as Date
        // The selected date and the selected time are merged by DateHelper.copyDatePart into the
        // single timestamp stored on the record.
        val timestamp = DateHelper.copyDatePart(measureDate, time).time
        val userId = appContext.userStore.uid.toInt()

        record.timestamp = timestamp
        record.userId = userId

        val json = JSONObject()
        try {
            // With the custom entry visible, the name comes from the custom field, trimmed. Empty
            // text or the placeholder prompt aborts the save with a toast. Otherwise the chosen
            // list item is used as the name.
            val name: String = if (customizeLayout.visibility == View.VISIBLE) {
                if (TextUtils.isEmpty(customizeView.text)) {
                    Toast.makeText(appContext, R.string.please_enter_your_custom_content, Toast.LENGTH_SHORT).show()
                    return
                } else {
                    if (customizeView.text == this@RecordInsulinActivity.getString(R.string.please_enter_a_name)) {
                        Toast.makeText(appContext, R.string.please_enter_your_custom_content, Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        customizeView.text.toString().trim { it <= ' ' }
                    }
                }
            } else {
                medicineView.text.toString()
            }
            // The name and value keys match the ones loadRecord reads back, so an edited record
            // round-trips through this JSON.
            json.put("name", name)
            json.put("value", doseView.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val behavior = json.toString()
        record.behavior = behavior

        record.type = 13
        record.isUpdate = 0

        record.sensorId = this.sensorInfo.sensorId

        // A merged timestamp later than the current clock is rejected, such as today's date with a
        // time one hour ahead. The record fields above are already modified when this check
        // returns.
        if (record.timestamp > System.currentTimeMillis()) {
            ToastUtil.showToast(activity, getString(R.string.record_happen))
            return
        }

        // The upload is asynchronous. On failure, ApiResult handles the error and the activity
        // stays open.
        GlucoseRecordSync.uploadRecord(appContext, record, object : HttpCallback {
            override fun onFailure(result: ApiResult) {
                result.handleError()
            }

            override fun onSuccess(result: ApiResult) {
                // The toast is posted through the UI-thread helper. The "BGDetails2" local
                // broadcast lets other screens refresh, and then the activity closes.
                ToastUtil.showToastOnUiThread(activity, getString(R.string.app_save_successful))
                LocalBroadcastManager.getInstance(this@RecordInsulinActivity.appContext).sendBroadcast(Intent("BGDetails2"))
                finish()
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_medicine -> this.showMedicineDialog()
            R.id.fl_medicine_dose -> this.showDoseDialog()
            R.id.tv_time -> this.showTimePicker()
            R.id.tv_measure_date -> this.showDatePicker()
            R.id.btn_save -> {

                // The save checks run in order, and the first one that fails shows a message and
                // stops. First the medicine must not be empty or the add-drugs placeholder. Then a
                // visible custom name must be filled and not the prompt. Then the medicine must
                // differ from the recordinsulinactivity_text1 string. Finally the dose must be
                // non-empty.
                if (medicineView.text.toString().isEmpty() || medicineView.text.toString() == (this@RecordInsulinActivity).getString(R.string.add_drugs)) {
                    ToastUtil.showToastOnUiThread(activity, getString(R.string.请输入药品名称))
                    return
                }
                if (customizeLayout.visibility == View.VISIBLE) {//如果显示需要添加自定义药品信息
                    if (TextUtils.isEmpty(customizeView.text)) {
                        Toast.makeText(appContext, R.string.请输入药品名称, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (customizeView.text == (this@RecordInsulinActivity).getString(R.string.please_enter_a_name)) {
                        Toast.makeText(appContext, R.string.请输入药品名称, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (medicineView.text.toString() == (this@RecordInsulinActivity).getString(R.string.recordinsulinactivity_text1)) {
                    ToastUtil.showToastOnUiThread(activity, getString(R.string.record_diabetes_text1))
                    return
                }

                if (doseView.text.toString() == "") {
                    ToastUtil.showToastOnUiThread(activity, getString(R.string.record_diabetes_text2))
                    return
                }

                this.saveRecord()
            }
            R.id.fl_customize -> {
                // The positive button copies the raw, untrimmed input into the custom field, and
                // saveRecord trims it later.
                val inputDialog = DialogHelper.createInputDialog(this, object : DialogHelper.InputDialogListener {
                    override fun onNegative(dialog: DialogInterface, etInput: EditText) {}

                    override fun onPositive(dialog: DialogInterface, etInput: EditText) {
                        val input = etInput.text.toString()
                        customizeView.text = input
                    }
                })
                inputDialog.setTitle(this@RecordInsulinActivity.getString(R.string.please_enter_a_name))
                inputDialog.show()
            }
        }
    }

    private fun showMedicineDialog() {
        // The resource list gets one extra "customize" item appended at the end. For example, a
        // list of 3 medicines gives 4 items, and index 3 is the custom entry.
        val medicineList = this@RecordInsulinActivity.resources.getStringArray(R.array.recordinsulinactivity_text)
        val items = Arrays.copyOf(medicineList, medicineList.size + 1)
        items[items.size - 1] = this@RecordInsulinActivity.getString(R.string.customize)
        val currentChoice: String = this@RecordInsulinActivity.medicineView.text.toString().trim { it <= ' ' }
        // The current medicine text is preselected when it matches an item. Placeholder or unknown
        // text falls back to index 0.
        val checkedItem = Arrays.asList(*items).indexOf(currentChoice).let { if (it < 0) 0 else it }

        // Picking the last item shows the custom-name layout, and any other item hides it. Either
        // way the item text goes into medicineView and the dialog closes.
        AlertDialog.Builder(this@RecordInsulinActivity).setTitle(R.string.record_diabetes_choose_medicine).setSingleChoiceItems(items, checkedItem) { dialog, which ->

            this@RecordInsulinActivity.customizeLayout.visibility = if (which == items.size - 1) View.VISIBLE else View.GONE
            this@RecordInsulinActivity.medicineView.text = items[which]
            dialog.dismiss()
        }
                .create().show()
    }

    private fun showTimePicker() {
        // The picker starts from the current clock, not from the time already stored in the tag.
        // The stored Date keeps today's date and the current seconds along with the picked hour
        // and minute.
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())

        var timePickerHelper = TimePickerHelper(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), TimePickerHelper.TimeSetCallback { view, hourOfDay, minute ->
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)

            this@RecordInsulinActivity.timeView.text = DateFormats.timeFormat.format(calendar.time)
            timeView!!.tag = calendar.time
        })
        timePickerHelper.show()
    }

    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())

        // The picker range runs from the sensor's resolved start date up to today, and it opens on
        // the date currently in the tag. DatePickerDialogHandler takes each date as day, month,
        // year, with the month 0-based as Calendar returns it.
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        val sensorCalendar = Calendar.getInstance()
        sensorCalendar.time = Date(sensorInfo.resolveTimestamp(appContext))

        val minYear = sensorCalendar.get(Calendar.YEAR)
        val minMonth = sensorCalendar.get(Calendar.MONTH)
        val minDay = sensorCalendar.get(Calendar.DAY_OF_MONTH)

        val selectedCalendar = Calendar.getInstance()
        selectedCalendar.time = measureDateView.tag as Date
        val selectedYear = selectedCalendar.get(Calendar.YEAR)
        val selectedMonth = selectedCalendar.get(Calendar.MONTH)
        val selectedDay = selectedCalendar.get(Calendar.DAY_OF_MONTH)

        val handler = DatePickerDialogHandler(this@RecordInsulinActivity, minDay, minMonth, minYear, currentDay,
                currentMonth, currentYear, selectedDay, selectedMonth, selectedYear, DatePickerDialogHandler.DateSelectListener { dialog, year, monthOfYear, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, monthOfYear)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            this@RecordInsulinActivity.measureDateView.text = DateFormats.monthDayFormat.format(calendar.time)
            this@RecordInsulinActivity.measureDateView.tag = calendar.time
        })
        handler.show()
    }
}
