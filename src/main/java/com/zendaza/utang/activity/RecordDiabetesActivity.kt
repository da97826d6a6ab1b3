/*
 * Records a medication entry (medicine name, dose, note, and the date and time it was taken),
 * either as a new record or by editing a UserRecord passed in the launching intent. onCreate binds
 * the views, then initData fills the date and time labels with either the current moment or the
 * record's timestamp, and fills the text fields from the record's behavior JSON. The date and time
 * labels keep their chosen Date in their view tags. The pickers overwrite those tags, and
 * saveRecord combines them into one timestamp. Saving passes onClick's checks, builds a JSON
 * behavior string, uploads it through GlucoseRecordSync, and on success sends a local "BGDetails2"
 * broadcast and closes the screen.
 */
package com.zendaza.utang.activity

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import com.telrezo.ble.data.storage.DateFormats
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.vellanor.ble.sdk.core.entity.UserRecord
import com.lorrorix.framework.util.HttpRequest
import com.zendaza.utang.chart.DatePickerDialogHandler
import com.zendaza.utang.chart.TimePickerHelper
import com.zendaza.utang.util.DateHelper
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.GlucoseRecordSync
import com.zendaza.utang.util.ToastUtil
import com.zendaza.xuetang.R
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class RecordDiabetesActivity : BaseActivity(), View.OnClickListener {

    private lateinit var tvMedicine: TextView
    private lateinit var tvDose: TextView
    private lateinit var tvMeasureTime: TextView
    private lateinit var tvUnit: TextView
    private lateinit var etDrugNote: EditText
    private var userRecord: UserRecord? = null
    private var sensorInfo: SensorInfo? = null
    private lateinit var tvMeasureDate: TextView
    private lateinit var tvCustomize: TextView
    private lateinit var flCustomize: LinearLayout
    /**
     * These formatters only produce label text; the Date values that saving reads are kept in the
     * labels' tags, not parsed back from the text.
     */
    private val timeFormat: SimpleDateFormat = DateFormats.timeFormat
    private val dateFormat: SimpleDateFormat = DateFormats.monthDayFormat

    /**
     * Binds every lateinit view and routes clicks from the medicine row, dose row, save button,
     * time label, date label and custom-name row to onClick; it must run before initData, which
     * writes into these views.
     */
    private fun initView() {
        val toolbar = setupToolbar()
        toolbar?.setTitle(R.string.record_diabetes_title)
        findViewById<View>(R.id.fl_add_medicine).setOnClickListener(this)
        findViewById<View>(R.id.fl_medicine_dose).setOnClickListener(this)
        findViewById<View>(R.id.btn_save).setOnClickListener(this)
        tvMedicine = findViewById<View>(R.id.tv_medicine) as TextView
        tvDose = findViewById<View>(R.id.tv_dose) as TextView
        tvMeasureTime = findViewById<View>(R.id.tv_measure_time) as TextView
        tvMeasureTime.setOnClickListener(this)
        tvUnit = findViewById<View>(R.id.tv_unit) as TextView
        etDrugNote = findViewById<View>(R.id.et_drug_note) as EditText
        tvMeasureDate = findViewById<View>(R.id.tv_measure_date) as TextView
        flCustomize = findViewById<View>(R.id.fl_customize) as LinearLayout
        tvCustomize = findViewById<View>(R.id.tv_customize) as TextView
        flCustomize.setOnClickListener(this)
        tvMeasureDate.setOnClickListener(this)
    }

    private fun initData() {
        // Sets both labels to the current moment first, so a new record has valid Date tags even
        // when no record is passed in.
        val measureTime = System.currentTimeMillis()
        var date = Date(measureTime)
        tvMeasureTime.text = timeFormat.format(date)
        tvMeasureTime.tag = date
        tvMeasureDate.text = dateFormat.format(date)
        tvMeasureDate.tag = date

        // The sensor info is read before the early return below, so it is set for both new and
        // edited records; saveRecord and showDatePicker both use it.
        sensorInfo = intent.getSerializableExtra("bg_Sensor_Info") as SensorInfo
        // Without a "data" extra the elvis return ends here, leaving userRecord null so saveRecord
        // will create a new record.
        userRecord = intent.getSerializableExtra("data") as UserRecord? ?: return
        date = Date(userRecord!!.timestamp)
        tvMeasureTime.text = timeFormat.format(date)
        tvMeasureTime.tag = date
        tvMeasureDate.text = dateFormat.format(date)
        tvMeasureDate.tag = date
        // The behavior JSON uses the same name, value and note keys that saveRecord writes;
        // optString gives an empty string for a missing key, while a malformed string throws
        // JSONException here, which onCreate catches after the date and time are already shown.
        val jsonObject = JSONObject(userRecord!!.behavior)
        val name = jsonObject.optString("name")
        val value = jsonObject.optString("value")
        val note = jsonObject.optString("note")
        tvMedicine.text = name
        tvDose.text = value
        etDrugNote.setText(note)
    }

    private fun saveRecord() {
        // An edited record is reused so the upload carries its existing fields; otherwise a fresh
        // UserRecord is created.
        if (userRecord == null) {
            userRecord = UserRecord()
        }
        // The date and time pickers store their choices separately, so the timestamp is built from
        // both tags through DateHelper.copyDatePart.
        userRecord!!.timestamp = DateHelper.copyDatePart(tvMeasureDate.tag as Date, tvMeasureTime.tag as Date)
            .time
        userRecord!!.userId = appContext.userStore.uid.toInt()
        val jsonObject = JSONObject()
        try {
            // When the custom row is visible, the typed custom name is stored instead of the
            // medicine label, and the dialog's placeholder title text counts as no entry.
            if (flCustomize.visibility == View.VISIBLE) {
                if (TextUtils.isEmpty(tvCustomize.text)) {
                    Toast.makeText(appContext, R.string.please_enter_your_custom_content, Toast.LENGTH_SHORT).show()
                    return
                }
                if (tvCustomize.text == getString(R.string.please_enter_a_name)) {
                    Toast.makeText(appContext, R.string.please_enter_your_custom_content, Toast.LENGTH_SHORT).show()
                    return
                }
                jsonObject.put("name", tvCustomize.text.toString().trim())
            } else {
                jsonObject.put("name", tvMedicine.text.toString())
            }
            jsonObject.put("value", tvDose.text.toString())
            jsonObject.put("note", etDrugNote.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        userRecord!!.behavior = jsonObject.toString()
        // These type and isUpdate values are set on every save, replacing whatever an edited
        // record had.
        userRecord!!.type = 12
        userRecord!!.isUpdate = 0
        userRecord!!.sensorId = sensorInfo!!.sensorId
        // Rejects times in the future: for example, today's date with a time picked one hour ahead
        // gives a timestamp after now, so a toast is shown and nothing is uploaded, although the
        // record's fields were already changed above.
        if (userRecord!!.timestamp > System.currentTimeMillis()) {
            ToastUtil.showToast(activity, getString(R.string.record_happen))
            return
        }
        // onSuccess posts its toast through the UI-thread helper, sends the "BGDetails2" action
        // through LocalBroadcastManager so only receivers inside this app get it, and finishes;
        // onFailure hands the result to handleError and keeps the screen open.
        GlucoseRecordSync.uploadRecord(appContext, userRecord, object : HttpRequest.HttpCallback {
            override fun onSuccess(result: HttpRequest.ApiResult) {
                ToastUtil.showToastOnUiThread(activity, getString(R.string.app_save_successful))
                val intent = Intent()
                intent.action = "BGDetails2"
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
                finish()
            }

            override fun onFailure(result: HttpRequest.ApiResult) {
                result.handleError()
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fl_add_medicine -> showMedicinePicker()
            R.id.fl_medicine_dose -> showDosePicker()
            R.id.tv_measure_time -> showTimePicker()
            R.id.tv_measure_date -> showDatePicker()
            // Saving needs a medicine label that is non-empty and not the add_drugs placeholder,
            // then passes the custom-name checks, the recorddiabetesactivity_text1 check and a
            // non-empty dose; each failed check shows a toast and returns before saveRecord.
            R.id.btn_save -> if (tvMedicine.text.toString().isNotEmpty() && tvMedicine.text.toString() != getString(R.string.add_drugs)) {
                if (flCustomize.visibility == View.VISIBLE) {
                    if (TextUtils.isEmpty(tvCustomize.text)) {
                        Toast.makeText(appContext, R.string.请输入药品名称, Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (tvCustomize.text == getString(R.string.please_enter_a_name)) {
                        Toast.makeText(appContext, R.string.请输入药品名称, Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                if (tvMedicine.text.toString() == getString(R.string.recorddiabetesactivity_text1)) {
                    ToastUtil.showToastOnUiThread(activity, getString(R.string.record_diabetes_text1))
                    return
                }
                if (tvDose.text.toString() == "") {
                    ToastUtil.showToastOnUiThread(activity, getString(R.string.record_diabetes_text2))
                    return
                }
                saveRecord()
            } else {
                ToastUtil.showToastOnUiThread(activity, getString(R.string.请输入药品名称))
            }
            R.id.fl_customize -> {
                // The positive button copies the input into tvCustomize as typed (saveRecord trims
                // it later); cancelling leaves the previous custom text unchanged.
                val dialog = DialogHelper.createInputDialog(this, object :DialogHelper.InputDialogListener{
                    override fun onNegative(dialog: DialogInterface, editText: EditText) {

                    }

                    override fun onPositive(dialog: DialogInterface, editText: EditText) {
                        val content = editText.text.toString()
                        tvCustomize.text = content
                    }

                })
                dialog.setTitle(getString(R.string.please_enter_a_name))
                dialog.show()

            }
        }
    }

    /**
     * 药品对话框
     */
    private fun showMedicinePicker() {
        // The picker shows the array resource with one extra "customize" entry appended, and only
        // that last index reveals the custom-name row.
        val stringArray = resources.getStringArray(R.array.recorddiabetesactivity_text)
        val medicineTexts =(stringArray.toList() + getString(R.string.customize)).toTypedArray()

        // The current label is preselected when it matches an entry; otherwise, for example while
        // it still shows a placeholder, the first entry is preselected.
        val selectedPosition = medicineTexts.toList().indexOf(tvMedicine.text.toString().trim())

        var selectedIndex = if (selectedPosition >= 0) {
            selectedPosition
        } else {
            0
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.record_diabetes_choose_medicine))
                .setSingleChoiceItems(
                        medicineTexts,
                        selectedIndex
                ) { dialog, i ->
                    flCustomize.visibility = if (i == medicineTexts.size - 1) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    // Choosing the customize entry also puts that entry's text in the label, while
                    // the real name comes from the custom row.
                    tvMedicine.text = medicineTexts[i]
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    /**
     * 时间picker
     */
    private fun showTimePicker() {
        // The picker opens at the current hour and minute rather than the stored time; the
        // callback writes into this calendar, so the new tag keeps today's date and current
        // seconds alongside the chosen hour and minute.
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())

        TimePickerHelper(
                this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(
                Calendar.MINUTE
        ), object : TimePickerHelper.TimeSetCallback {
            override fun onClick(view: TimePicker?, hour: Int, minute: Int) {
                calendar[Calendar.HOUR_OF_DAY] = hour
                calendar[Calendar.MINUTE] = minute
                tvMeasureTime.text = timeFormat.format(calendar.time)
                tvMeasureTime.tag = calendar.time
            }
        })
                .show()

    }

    /**
     * 日期picker
     */
    private fun showDatePicker() {
        // The date picker allows dates from the sensor's resolveTimestamp up to today and opens on
        // the date held in the label's tag; each bound is passed as day, zero-based month and
        // year.
        val calendar = Calendar.getInstance()
        calendar.time = Date(System.currentTimeMillis())
        val currentYear = calendar[Calendar.YEAR]
        val currentMonth = calendar[Calendar.MONTH]
        val currentDay = calendar[Calendar.DAY_OF_MONTH]

        val mincalendar = Calendar.getInstance()
        mincalendar.time = Date(sensorInfo!!.resolveTimestamp(appContext))
        val minYear: Int = mincalendar[Calendar.YEAR]
        val minMonth: Int = mincalendar[Calendar.MONTH]
        val minDay: Int = mincalendar[Calendar.DAY_OF_MONTH]

        val recordCalendar = Calendar.getInstance()
        recordCalendar.time = tvMeasureDate.tag as Date
        val recordYear = recordCalendar[Calendar.YEAR]
        val recordMonth = recordCalendar[Calendar.MONTH]
        val recordDay = recordCalendar[Calendar.DAY_OF_MONTH]
        val dateSelectListener = object : DatePickerDialogHandler.DateSelectListener {
            override fun onClick(view: DatePickerDialog?, year: Int, month: Int, dayOfMonth: Int) {

                // The calendar starts at the current moment, so the new tag holds the chosen day
                // with the current clock time; saveRecord combines it with the time label's tag.
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                tvMeasureDate.text = DateFormats.monthDayFormat.format(calendar.time)
                tvMeasureDate.tag = calendar.time
            }

        }
        DatePickerDialogHandler(this,
                minDay, minMonth, minYear, currentDay, currentMonth, currentYear, recordDay, recordMonth, recordYear,dateSelectListener
               ).show()
    }


    /**
     * The dose label is handed to DialogHelper.showEditTextDialog with the dose title; the save
     * checks read the dose from this same label.
     */
    private fun showDosePicker() {
        val activity = this
        DialogHelper.showEditTextDialog(activity,tvDose,getString(R.string.dose))
    }

    /**
     * The layout must be set before initView and initView before initData; a JSONException from
     * parsing behavior is caught so the screen still opens with the fields partly filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_diabetes)
        initView()
        try {
            initData()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
