/*
 * Edits a wearer's profile: it loads the profile from the patient.jsp endpoint by patient id or by
 * sensor id, shows each value in a row, lets the user change rows through dialogs or picker
 * activities, and posts the rows back. Each row's text is for display, while its tag holds the
 * code the server expects, so the load, the editors and the save requests all keep text and tag in
 * step. The arguments written by newInstance and read in onCreate set fromType and editType, which
 * decide which rows are shown, which load runs, which save runs and what happens after saving.
 * onCreateView binds views and builds the option lists before it starts a load, because
 * applyPatientInfo indexes those lists with server ids. Saving validates the rows, turns display
 * text back into server units, may chain a sensor save into a patient save, stores the name in
 * Realm, sends local broadcasts and finishes the activity.
 */
package com.zendaza.utang.fragment

import algorithm.Algorithm
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import com.d.a.a.a.sensordb.LauncherSensorHelper
import com.d.a.a.a.sensordb.AssistantRecordHelper
import com.telrezo.ble.data.storage.DateFormats
import com.vellanor.ble.sdk.core.entity.BgRecord
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.lorrorix.framework.util.HttpRequest
import com.zendaza.utang.activity.ReferenceListActivity
import com.zendaza.utang.activity.SweepActivity
import com.zendaza.utang.activity.WearerActivity.EditType as Edit_Type
import com.zendaza.utang.activity.WearerActivity.FromType as From_Type
import com.zendaza.utang.activity.WearerEditComplicationActivity
import com.zendaza.utang.activity.WearerEditHabitActivity
import com.zendaza.utang.activity.WearerEditLifeActivity
import com.zendaza.utang.activity.WearerEditPressureActivity
import com.zendaza.utang.model.NameValueRecord
import com.zendaza.utang.chart.DatePickerDialogHandler
import com.zendaza.utang.util.ApiRequestFactory
import com.zendaza.utang.util.QrDialogUtil
import com.zendaza.utang.util.ToastUtil
import com.zendaza.xuetang.R
import app.location.AmapLocationHelper
import io.realm.Realm
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * 用于修改佩戴人信息的 Fragment.
 *
 */
class WearerEditFragment : BaseFragment(), View.OnClickListener {


    /**
     * Each row below shows text for the user, and several rows also carry a tag with the value the
     * save requests send, so any code that changes a row's text must also keep its tag consistent.
     */
    private lateinit var nameView: TextView
    private lateinit var phoneView: TextView
    /**
     * The tag holds the birthday as seconds since the epoch. applyPatientInfo multiplies it by
     * 1000 to format it, showBirthdayPicker divides milliseconds by 1000 to set it, and both save
     * requests send it as "birth".
     */
    private lateinit var birthdayView: TextView
    private lateinit var heightView: TextView
    private lateinit var weightView: TextView
    /**
     * The tag holds the 1-based diabetes type code, which is the index into diabetesTypes plus
     * one. It stays null until a load or the type dialog sets it, and tv_save refuses to save with
     * a null tag.
     */
    private lateinit var typeView: TextView
    private lateinit var diagnoseYearView: TextView
    private lateinit var diagnoseYearLayout: LinearLayout
    /**
     * The tag holds the 0-based index into diabetesHistoryOptions, or -1 when nothing is chosen.
     * bindViews sets -1 before any load so that the Int cast in showDiabetesHistoryDialog always
     * has a value.
     */
    private lateinit var familyView: TextView
    /**
     * The tags of lifeView, habitView and complicationView hold comma-separated option ids such as
     * "1,3", while pressureView's tag holds a single id; an empty string means nothing is chosen.
     */
    private lateinit var lifeView: TextView
    private lateinit var habitView: TextView
    private lateinit var pressureView: TextView

    /**
     * Labels in server order: diabetes type code n is shown as diabetesTypes[n - 1], and the
     * history code is used directly as an index into diabetesHistoryOptions.
     */
    private lateinit var diabetesTypes: Array<String>
    private lateinit var diabetesHistoryOptions: Array<String>
    /**
     * Index 0 of each of these lists is an empty placeholder, so option ids, which start at 1,
     * index the labels directly without an offset.
     */
    private val lifeOptions = ArrayList<String>()
    private val habitOptions = ArrayList<String>()
    private val pressureOptions = ArrayList<String>()
    private val complicationOptions = ArrayList<String>()

    private lateinit var saveView: TextView
    private lateinit var defaultSwitch: SwitchCompat

    /**
     * Becomes visible when a load fails or the server answers with a false type flag; it holds the
     * reload control that bindViews wires to onClick.
     */
    private var emptyScrollView: NestedScrollView? = null
    /**
     * Empty when the arguments carry no sensor id, and updateLocalSensorName then returns without
     * writing anything.
     */
    private var sensorId: String? = null
    private var launcherId: String? = null
    /**
     * Sent as patientId by the load and the save by patient id; onCreate keeps "0" when the
     * argument is missing.
     */
    private var patientId: String = "0"
    /**
     * Read from the arguments in onCreate. Together with fromType it selects the rows shown, the
     * load and save calls, and the steps taken after a successful save.
     */
    private var editType : Edit_Type? = null
    private var fromType: From_Type? = null

    private var viewCache: HashMap<Any?, Any?>? = null
    private lateinit var sexGroup: RadioGroup
    /**
     * A single spinner shared by both save calls. During a chained save it stays showing across
     * both requests, because savePatientInfoById only shows it when it is not already showing.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Started in onCreateView and destroyed in onStop. Its province, city, area, longitude and
     * latitude are read each time a save request is built.
     */
    private lateinit var locationHelper: AmapLocationHelper
    private lateinit var complicationLayout: LinearLayout
    private lateinit var complicationView: TextView
    private lateinit var hba1cLayout: LinearLayout
    private lateinit var hba1cView: TextView
    private lateinit var qrcLayout: LinearLayout
    private lateinit var qrSnView: TextView
    /**
     * Handler on the thread that creates the fragment. Each text dialog posts showKeyboardTask on
     * it 200 ms after the dialog is shown.
     */
    private val handler  = Handler()
    /**
     * Toggles the soft keyboard so that it comes up for the dialog's EditText. It runs after a
     * delay so that the dialog is already on screen when the toggle happens.
     */
    private val showKeyboardTask = Runnable {
        val systemService = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)
        (systemService as InputMethodManager).toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS)
    }
    /**
     * Fills every row from a server answer of the form {type, msg, data}, and both load callbacks
     * pass their parsed JSON here. A null answer changes nothing. Text is set for display and tags
     * receive the codes the save requests read back. The option ids from the server index the
     * lists built in initOptions, so that method must have run first.
     */
    private fun applyPatientInfo(info: JSONObject?) {
        info ?: return
        // A false type flag shows the empty view and the server message but does not stop the
        // method: any data present is still applied below.
        if(!info.optBoolean("type")){
            emptyScrollView!!.visibility = View.VISIBLE
            ToastUtil.showToast(mActivity, info.optString("msg", getString(R.string.app_unknow)))
        }
        val data = info.optJSONObject("data")
        // With no data, only the tags get starting values so that a save still has something to
        // send. typeView's tag ends up null when data is null and 0 when data is an empty object.
        if (null == data || data.length() == 0) {
            typeView.tag = data?.optInt("diabetesType", 0)
            familyView.tag = -1
            lifeView.tag = ""
            habitView.tag = ""
            pressureView.tag = ""
            return
        }
        val name = data.optString("name", "")
        nameView.text = name

        // Only in the edit flow is a loaded, non-empty name written to the local sensor name
        // record straight away.
        if (!TextUtils.isEmpty(name) && (fromType == From_Type.FROM_EDIT)) {
            updateLocalSensorName()
        }
        phoneView.text = data.optString("mobile", "")

        // Codes 0 and 1, and a missing field, check the male button, and any other code checks
        // female. The save requests send male as "1" and anything else as "2".
        if (data.optInt("sex", 1) == 1 || data.optInt("sex", 1) == 0) {
            sexGroup.check(R.id.rb_sex_male)
        } else {
            sexGroup.check(R.id.rb_sex_female)
        }
        // Birth is stored in seconds, so for example 86400 becomes 86400000 ms before it is
        // formatted in the default time zone. A missing value gives 0, which formats as the epoch.
        birthdayView.tag = data.optLong("birth", 0)
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val date = Date((birthdayView.tag as Long) * 1000)
        birthdayView.text = format.format(date)

        // Both an empty value and "0" count as no height. Otherwise the cm suffix is added here,
        // and showHeightDialog and the save requests strip it again.
        if (!TextUtils.isEmpty(data.optString("height", "")) && data.optString("height", "0") != "0") {
            heightView.text = data.optString("height", "") + "cm"
        }else{
            heightView.text = ""
        }
        if (!TextUtils.isEmpty(data.optString("weight", "")) && data.optString("weight", "0") != "0") {
            // The server weight is divided by 1000 using integer division, so 65000 becomes
            // "65kg". The save requests multiply the kilogram value by 1000 again.
            var weightKg = (data.optInt("weight", 0) / 1000).toString()
            weightView.text = weightKg + "kg"
        }else{
            weightView.text = ""
        }

        // Codes from 1 through the number of types pick a label at position code - 1. A code of 0
        // or less leaves the row as it was.
        if (data.optInt("diabetesType", 0) > 0) {
            typeView.text = diabetesTypes[data.optInt("diabetesType", 0) - 1]
            typeView.tag = data.optInt("diabetesType", 0)
        }
        // Code 1 hides and clears the diagnosis year, and any higher code shows the row with the
        // stored diabetesTime. This matches what showDiabetesTypeDialog does for position 0 versus
        // the other positions.
        if(data.optInt("diabetesType", 0) == 1) {
            diagnoseYearLayout.visibility = View.GONE
            diagnoseYearView.text = ""
        } else if(data.optInt("diabetesType", 0) > 1) {
            diagnoseYearLayout.visibility = View.VISIBLE
            diagnoseYearView.text = data.optString("diabetesTime","")
        }

        // -1 means no answer and leaves the text empty; any other value is used directly as the
        // label index.
        val familyHistory = data.optInt("diabetesHistory", -1)
        familyView.tag = familyHistory
        if (familyHistory == -1) {
            familyView.text = ""
        } else {
            familyView.text = diabetesHistoryOptions[familyHistory]
        }

        // For a value of "2,5", the ids split into [2, 5] and the text becomes lifeOptions[2] +
        // "、" + lifeOptions[5], with the separator only between items. The habit and complication
        // blocks below do the same with their own lists.
        lifeView.tag = data.optString("paceOfLife", "")
        var chosen = ""
        if(!TextUtils.isEmpty(lifeView.tag.toString())) {
            val chosenIds = lifeView.tag.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in chosenIds.indices) {
                val id = Integer.parseInt(chosenIds[i])
                chosen += lifeOptions[id]
                if (i+1 != chosenIds.size) chosen += "、"
            }
            lifeView.text = chosen
        }

        habitView.tag = data.optString("lifestyle", "")
        chosen = ""
        if(!TextUtils.isEmpty(habitView.tag.toString())) {
            val chosenIds = habitView.tag.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in chosenIds.indices) {
                val id = Integer.parseInt(chosenIds[i])
                chosen += habitOptions[id]
                if (i+1 != chosenIds.size) chosen += "、"
            }
            habitView.text = chosen
        }

        complicationView.tag = data.optString("complication", "")
        chosen = ""
        if(!TextUtils.isEmpty(complicationView.tag.toString())) {
            val chosenIds = complicationView.tag.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in chosenIds.indices) {
                val id = Integer.parseInt(chosenIds[i])
                chosen += complicationOptions[id]
                if (i+1 != chosenIds.size) chosen += "、"
            }
            complicationView.text = chosen
        }

        // HbA1c is kept as the raw string in the tag and shown with a % suffix. The save requests
        // read the shown text and strip the % again, so the tag is not the value that gets sent.
        hba1cView.tag = data.optString("glycosylatedHemoglobin", "")
        if(!TextUtils.isEmpty(hba1cView.tag.toString())) {
            hba1cView.text = hba1cView.tag.toString() + "%"
        }

        // Mental stress is a single id, so a value of "3" shows pressureOptions[3].
        pressureView.tag = data.optString("mentalStress", "")
        if(!TextUtils.isEmpty(pressureView.tag.toString())) {
            val id = Integer.parseInt(pressureView.tag.toString())
            pressureView.text = pressureOptions[id]
        }

        // Only an isDefault value of exactly 1 turns the switch on.
        defaultSwitch.isChecked = data.optInt("isDefault", 0) == 1
        //Unless managing or editing, clear these fields
        if(fromType != From_Type.FROM_MANAGE && editType != Edit_Type.EDIT) {
            // The tags are reset to the same starting values as in the no-data branch, so a save
            // from these flows sends no history answers. Name, phone, birthday, sex, height,
            // weight, diabetes type, diagnosis year and the default switch keep their loaded
            // values.
            familyView.text = ""
            familyView.tag = -1
            lifeView.tag = ""
            lifeView.text = ""
            habitView.tag    = ""
            habitView.text   = ""
            pressureView.tag = ""
            pressureView.text = ""
            hba1cView.text = ""
            hba1cView.tag = ""
            complicationView.text = ""
            complicationView.tag = ""
        }
    }

    /**
     * Edits the weight in whole kilograms. The row text "65kg" is split on "kg" to prefill "65",
     * input is limited to five digits with no decimal point, and OK writes "<n>kg" back. An empty
     * entry clears the row, which tv_save then rejects. Cancel leaves the row unchanged.
     */
    private fun showWeightDialog() {
        val editView = EditText(mActivity)
        editView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        val weight = weightView.text.toString()
        var weightDisplay = ""
        if(!TextUtils.isEmpty(weight)) weightDisplay = weight.trim().split("kg".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        editView.setText(weightDisplay)
        editView.inputType = InputType.TYPE_CLASS_NUMBER
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.personal_data_weight) + " kg")
        dialog.setView(editView)
        dialog.setPositiveButton(R.string.app_ok) { dialog, which ->
            val weightLiteral = editView.text.toString().trim()
            if (TextUtils.isEmpty(weightLiteral)){
                weightView.text = ""
                return@setPositiveButton
            }
            weightView.text = "${weightLiteral}kg"
        }
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        handler.postDelayed(showKeyboardTask,200)
    }
    /**
     * Works like the weight dialog but for HbA1c, and it also accepts a decimal point, so "6.5%"
     * prefills "6.5" and OK writes "6.5%" back.
     */
    private fun showHba1cDialog() {
        val editView = EditText(mActivity)
        editView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        val hba1c = hba1cView.text.toString()
        var hba1cDisplay = ""
        if(!TextUtils.isEmpty(hba1c)) hba1cDisplay = hba1c.trim().split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        editView.setText(hba1cDisplay)
        editView.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.hba1c))
        dialog.setView(editView)
        dialog.setPositiveButton(R.string.app_ok) { dialog, which ->
            val hba1cLiteral = editView.text.toString().trim()
            if (TextUtils.isEmpty(hba1cLiteral)) {
                hba1cView.text = ""
                return@setPositiveButton
            }
            hba1cView.text = "$hba1cLiteral%"
        }
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        handler.postDelayed(showKeyboardTask,200)
    }
    /**
     * Unlike the weight, height and HbA1c dialogs, a blank entry is ignored here and the previous
     * name stays, so this dialog cannot empty the name row.
     */
    private fun showNameDialog() {
        val editView = EditText(mActivity)
        editView.setText(nameView.text)
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setCancelable(true)
        dialog.setMessage(mActivity.getString(R.string.wearer_edit_name))
        dialog.setView(editView)
        dialog.setPositiveButton(R.string.app_ok) { _, _ ->
            val nameLiteral = editView.text.toString().trim()
            if (nameLiteral == "") return@setPositiveButton
            nameView.text = nameLiteral
        }
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        handler.postDelayed(showKeyboardTask,200)
    }
    /**
     * Follows the same rule as the name dialog: blank input keeps the old number. Input is plain
     * text limited to 20 characters.
     */
    private fun showPhoneDialog() {
        val editView = EditText(mActivity)
        editView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        editView.setText(phoneView.text)
        editView.inputType = InputType.TYPE_CLASS_TEXT
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setCancelable(true)
        dialog.setMessage(mActivity.getString(R.string.wearer_edit_phone))
        dialog.setView(editView)
        dialog.setPositiveButton(R.string.app_ok) { _, _ ->
            val phoneLiteral = editView.text.toString().trim()
            if (phoneLiteral == "") return@setPositiveButton
            phoneView.text = phoneLiteral
        }
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        handler.postDelayed(showKeyboardTask,200)
    }


    /**
     * Lists the diabetes type labels, and the chosen 0-based position plus one becomes the tag,
     * which is the server code. Position 0 (code 1) hides and clears the diagnosis year; any other
     * choice shows the row and keeps any year already entered.
     */
    private fun showDiabetesTypeDialog() {
        @SuppressLint("InflateParams") val view = mActivity.layoutInflater.inflate(R.layout.activity_sugar_control_target_dialog, null)
        val c = Calendar.getInstance()
        val now = Date(System.currentTimeMillis())
        c.time = now
        AlertDialog.Builder(mActivity).setItems(diabetesTypes) { _, which ->
            typeView.text = diabetesTypes[which]
            typeView.tag = which + 1
            if(which == 0) {
                diagnoseYearLayout.visibility = View.GONE
                diagnoseYearView.text = ""
            } else {
                diagnoseYearLayout.visibility = View.VISIBLE
            }
        }.create().show()
    }
    /**
     * A year picker that runs from 1900 to the current year. The picker's value is the year
     * itself, so OK needs no index conversion.
     */
    private fun showDiagnoseYearDialog() {
        @SuppressLint("InflateParams") val view = mActivity.layoutInflater.inflate(R.layout.activity_sugar_control_target_dialog, null)
        val leftPickerView = view.findViewById<View>(R.id.np_left) as NumberPicker
        val c = Calendar.getInstance()
        val now = Date(System.currentTimeMillis())
        c.time = now

        val diagnoseOptions = Array(c[Calendar.YEAR] - 1899){
            (1900+it).toString()
        }
        leftPickerView.maxValue = c[Calendar.YEAR]
        leftPickerView.minValue = 1900
        // Opens on the shown year when there is one and it is not before 1900, and otherwise on
        // the current year. In this class, the row text only ever comes from the server answer or
        // from this picker.
        val diagnoseYearInput = if(!diagnoseYearView.text.toString().isEmpty() &&  Integer.parseInt(diagnoseYearView.text.toString()) >= 1900)  Integer.parseInt(diagnoseYearView.text.toString())  else c[Calendar.YEAR]
        leftPickerView.value = diagnoseYearInput
        AlertDialog.Builder(mActivity).setView(view).setPositiveButton(R.string.app_ok) { _, which ->
            diagnoseYearView.text = leftPickerView.value.toString()
        }.setNegativeButton(R.string.app_cancel, null).create().show()
    }
    /**
     * A picker over the history labels. Its value is the 0-based index, which becomes both the row
     * text and the tag that is sent as diabetesHistory.
     */
    private fun showDiabetesHistoryDialog() {

        @SuppressLint("InflateParams") val view = mActivity.layoutInflater.inflate(R.layout.activity_sugar_control_target_dialog, null)
        val leftPickerView = view.findViewById<View>(R.id.np_left) as NumberPicker
        val c = Calendar.getInstance()
        val now = Date(System.currentTimeMillis())
        c.time = now
        leftPickerView.maxValue = diabetesHistoryOptions.size - 1
        leftPickerView.minValue = 0
        leftPickerView.displayedValues = diabetesHistoryOptions
        var familyTypeInput = familyView.tag as Int
        // The tag is the 0-based option index. -1 (nothing chosen), or one at or beyond the option
        // count, opens on the first option.
        if (familyTypeInput < 0 || familyTypeInput >= diabetesHistoryOptions.size) {
            familyTypeInput = 0
        }
        leftPickerView.value =  familyTypeInput
        AlertDialog.Builder(mActivity).setView(view).setPositiveButton(R.string.app_ok) { _, _ ->
            familyView.text = diabetesHistoryOptions[leftPickerView.value]
            familyView.tag = leftPickerView.value
        }.setNegativeButton(R.string.app_cancel, null).create().show()
    }

    /**
     * Looks up each row once and sends its clicks to onClick. It must run before anything reads
     * the lateinit view fields.
     */
    private fun bindViews() {
        emptyScrollView = mRootView.findViewById<View>(R.id.nested_empty) as NestedScrollView
        mRootView.findViewById<View>(R.id.tv_empty_or_reload).setOnClickListener(this)
        nameView = mRootView.findViewById<View>(R.id.tv_name) as TextView
        phoneView = mRootView.findViewById<View>(R.id.tv_phone) as TextView
        birthdayView = mRootView.findViewById<View>(R.id.tv_birthday) as TextView
        heightView = mRootView.findViewById<View>(R.id.tv_height) as TextView
        weightView = mRootView.findViewById<View>(R.id.tv_weight) as TextView
        typeView = mRootView.findViewById<View>(R.id.tv_type) as TextView
        diagnoseYearView = mRootView.findViewById<View>(R.id.tv_diagnose_year) as TextView
        diagnoseYearLayout = mRootView.findViewById<View>(R.id.ll_diagnose_year) as LinearLayout
        familyView = mRootView.findViewById<View>(R.id.tv_family) as TextView
        lifeView = mRootView.findViewById<View>(R.id.tv_life) as TextView
        habitView = mRootView.findViewById<View>(R.id.tv_habit) as TextView
        pressureView = mRootView.findViewById<View>(R.id.tv_pressure) as TextView
        saveView = mRootView.findViewById<View>(R.id.tv_save) as TextView
        defaultSwitch = mRootView.findViewById<View>(R.id.sw_default) as SwitchCompat
        sexGroup = mRootView.findViewById<View>(R.id.radioGroup) as RadioGroup
        complicationLayout = mRootView.findViewById<View>(R.id.ll_complication) as LinearLayout
        complicationView = mRootView.findViewById<View>(R.id.tv_complication) as TextView
        hba1cLayout = mRootView.findViewById<View>(R.id.ll_hba1c) as LinearLayout
        hba1cView = mRootView.findViewById<View>(R.id.tv_hba1c) as TextView
        mRootView.findViewById<View>(R.id.ll_name).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_phone).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_qr_code).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_birthday).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_sex).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_height).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_weight).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_type).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_diagnose_year).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_family).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_life).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_habit).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_pressure).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.ll_default).setOnClickListener(this)
        mRootView.findViewById<View>(R.id.tv_save).setOnClickListener(this)
        complicationLayout.setOnClickListener(this)
        hba1cLayout.setOnClickListener(this)
        qrcLayout = mRootView.findViewById<View>(R.id.ll_qrc) as LinearLayout
        qrSnView = mRootView.findViewById<View>(R.id.tv_qr_sn) as TextView
        qrcLayout.setOnClickListener(this)
        progressDialog = ProgressDialog(mActivity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        // Cancelling the save spinner (outside touches are ignored, so for example with back)
        // re-enables the save button. Nothing here cancels the request that is already running.
        progressDialog.setOnCancelListener {
            saveView.isEnabled = true
        }
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage(mActivity.getString(R.string.wearer_edit_save_ing))
        familyView.tag = -1
    }

    /**
     * Builds the label lists that ids from the server and from the picker activities index into.
     * onCreateView runs this before any load so that applyPatientInfo can resolve those ids.
     */
    private fun initOptions() {
        diabetesTypes = arrayOf(
                getString(R.string.mipcacaptureactivity_text1),
                getString(R.string.mipcacaptureactivity_text2),
                getString(R.string.mipcacaptureactivity_text3),
                getString(R.string.mipcacaptureactivity_text4),
                getString(R.string.mipcacaptureactivity_text5),
                getString(R.string.mipcacaptureactivity_text6),
                getString(R.string.mipcacaptureactivity_text7),
                getString(R.string.mipcacaptureactivity_text8))
        diabetesHistoryOptions = arrayOf(
                mActivity.getString(R.string.wearer_edit_have_no),
                mActivity.getString(R.string.wearer_edit_have))
        // Placeholder at index 0, followed by six labels for life ids 1 to 6.
        lifeOptions.add("")
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_1))
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_2))
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_3))
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_4))
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_5))
        lifeOptions.add(getString(R.string.wearer_edit_life_txt_6))
        // Placeholder at index 0, followed by nine labels for habit ids 1 to 9.
        habitOptions.add("")
        habitOptions.add(getString(R.string.wearer_edit_habit_txt_1))
        habitOptions.add(getString(R.string.wearer_edit_habit_txt_2))
        habitOptions.add(getString(R.string.wearer_edit_habit_txt_3))
        habitOptions.add(getString(R.string.wearer_edit_habit_txt_4))
        habitOptions.add(getString(R.string.the_law_of_rest))
        habitOptions.add(getString(R.string.three_meals_a_day))
        habitOptions.add(getString(R.string.stay_up_late))
        habitOptions.add(getString(R.string.life_is_dirty))
        habitOptions.add(getString(R.string.love_clean))
        // Placeholder at index 0, followed by six labels for pressure ids 1 to 6.
        pressureOptions.add("")
        pressureOptions.add(getString(R.string.wearer_edit_pressure_txt_1))
        pressureOptions.add(getString(R.string.wearer_edit_pressure_txt_2))
        pressureOptions.add(getString(R.string.wearer_edit_pressure_txt_3))
        pressureOptions.add(getString(R.string.wearer_edit_pressure_txt_4))
        pressureOptions.add(getString(R.string.emotional_tension))
        pressureOptions.add(getString(R.string.mood_in_general))
        // Placeholder at index 0, followed by ten labels for complication ids 1 to 10.
        complicationOptions.add("")
        complicationOptions.add(getString(R.string.diabetic_ketoacidosis))
        complicationOptions.add(getString(R.string.diabetic_nephropathy))
        complicationOptions.add(getString(R.string.diabetic_retinopathy))
        complicationOptions.add(getString(R.string.diabetic_cataract))
        complicationOptions.add(getString(R.string.diabetic_foot))
        complicationOptions.add(getString(R.string.coronary_heart_disease))
        complicationOptions.add(getString(R.string.diabetic_cerebrovascular_disease))
        complicationOptions.add(getString(R.string.diabetic_peripheral_neuropathy))
        complicationOptions.add(getString(R.string.hyperosmolar_hyperglycemic_state))
        complicationOptions.add(getString(R.string.lactic_acidosis))
    }

    /**
     * Saves the wearer's profile by patient id.
     */
    private fun savePatientInfoById() {
        // Posts every row to setPatientInfoById after turning display text back into server units:
        // "170cm" sends "170", "65kg" sends "65000", and "6.5%" sends "6.5". onClick calls it for
        // flows with no sensor, and savePatientInfoBySensorId calls it after a successful sensor
        // save when adding.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        // Stays disabled until the request fails, the server refuses, or the spinner is cancelled,
        // so a second submit cannot start in the meantime.
        saveView.isEnabled = false
        var heightLiteral = ""
        if(!TextUtils.isEmpty(heightView.text.toString())) heightLiteral = heightView.text.toString().trim().split("cm".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        var weightLiteral = ""
        if(!TextUtils.isEmpty(weightView.text.toString())) {
            val weightParts = weightView.text.toString().trim().split("kg".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val weightValue = Integer.valueOf(weightParts[0])
            weightLiteral = (weightValue * 1000).toString()
        }
        var hba1cLiteral = ""
        if(!TextUtils.isEmpty(hba1cView.text.toString())) {
            val hba1cParts = hba1cView.text.toString().trim().split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            hba1cLiteral = hba1cParts[0]
        }
        // Codes come from the row tags (birth in seconds, type code, history index, id lists). The
        // name is trimmed here, while the phone is sent exactly as shown. fromtype is always 1.
        ApiRequestFactory.createBaseRequest(mActivity)
                .path("action/jsontwo/patient.jsp").param("action", "setPatientInfoById")
                .param("userid",mAppContext.userStore.uid)
                .param("patientId",patientId)
                .param("name", nameView.text.toString().trim())
                .param("mobile", phoneView.text.toString())
                .param("birth",birthdayView.tag?.toString() ?: "")
                .param("sex",if(sexGroup.checkedRadioButtonId == R.id.rb_sex_male) "1"  else "2")
                .param("height", heightLiteral)
                .param("weight", weightLiteral)
                .param("diabetesType", typeView.tag?.toString() ?: "")
                .param("diabetesTime", "${diagnoseYearView.text}")
                .param("diabetesHistory", familyView.tag?.toString() ?: "")
                .param("lifestyle", habitView.tag?.toString() ?:  "")
                .param("paceOfLife", lifeView.tag?.toString() ?:  "")
                .param("mentalStress", pressureView.tag?.toString() ?:  "")
                .param("isDefault", if(defaultSwitch.isChecked) "1" else "0")
                .param("fromtype", 1)
                .param("province", locationHelper.province)
                .param("city", locationHelper.city)
                .param("area", locationHelper.area)
                .param("longitude", locationHelper.longitude)
                .param("latitude", locationHelper.latitude)
                .param("complication",complicationView.tag)
                .param("glycosylatedHemoglobin",hba1cLiteral)
                .post().execute(object : HttpRequest.HttpCallback {
                    // Restores the button so the user can try again, then lets the result report
                    // the error.
                    override fun onFailure(result: HttpRequest.ApiResult) {
                        progressDialog.dismiss()
                        saveView.isEnabled = true
                        result.handleError()
                    }

                    // A true type flag stores the name locally, after which notifyAndFinish
                    // broadcasts and closes the screen. A false flag only re-enables the button
                    // and the page stays open.
                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        val jsonObject = result.getJson(false)

                        progressDialog.dismiss()
                        if (null != jsonObject) {
                            if (!jsonObject.optBoolean("type", false)) {
                                saveView.isEnabled = true
                                return
                            }
                            updateLocalSensorName()
                            if(notifyAndFinish()) return
                            if (fromType != From_Type.FROM_REFERENCE && fromType != From_Type.FROM_EDIT) {
                                mActivity.finish()
                            }
                            if (fromType == From_Type.FROM_MANAGE) {
                                mActivity.finish()
                                return
                            }
                        } else {
                            // A response body that does not parse as JSON re-enables the button
                            // and shows the generic unknown-error text.
                            saveView.isEnabled = true
                            ToastUtil.showToast(mActivity, jsonObject?.optString("msg", getString(R.string.app_unknow)) ?: getString(R.string.app_unknow))
                        }

                    }
                })

    }
    /**
     * Posts the rows to setPatientInfoBySensorId with the same conversions as savePatientInfoById,
     * plus sensorId and launcherId. onClick calls it only for the reference, edit and main flows,
     * which are the same three that get the spinner and the disabled button here. When adding, a
     * success chains into savePatientInfoById, so the wearer is saved in two requests.
     */
    private fun savePatientInfoBySensorId() {
        if (fromType == From_Type.FROM_REFERENCE || fromType == From_Type.FROM_EDIT || fromType == From_Type.FROM_MAIN) {
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
            saveView.isEnabled = false
        }
        var heightLiteral = ""
        if(!TextUtils.isEmpty(heightView.text.toString())) heightLiteral = heightView.text.toString().trim().split("cm".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        var weightLiteral = ""
        if(!TextUtils.isEmpty(weightView.text.toString())) {
            val weightParts = weightView.text.toString().trim().split("kg".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val weightValue = Integer.valueOf(weightParts[0])
            weightLiteral = (weightValue * 1000).toString()
        }
        var hba1cLiteral = ""
        if(!TextUtils.isEmpty(hba1cView.text.toString())) {
            val hba1cParts = hba1cView.text.toString().trim().split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            hba1cLiteral = hba1cParts[0]
        }
        ApiRequestFactory.createBaseRequest(mActivity)
                .path("action/jsontwo/patient.jsp")
                .param("height", heightLiteral)
                .param("action", "setPatientInfoBySensorId")
                .param("userid",mAppContext.userStore.uid)
                .param("name", nameView.text.toString())
                .param("mobile", phoneView.text.toString())
                .param("birth",birthdayView.tag?.toString() ?: "")
                .param("sex",if(sexGroup.checkedRadioButtonId == R.id.rb_sex_male) "1"  else "2")
                .param("weight", weightLiteral)
                .param("diabetesType", typeView.tag?.toString() ?: "")
                .param("diabetesTime", "${diagnoseYearView.text}")
                .param("diabetesHistory", familyView.tag?.toString() ?: "")
                .param("lifestyle", habitView.tag?.toString() ?:  "")
                .param("paceOfLife", lifeView.tag?.toString() ?:  "")
                .param("mentalStress", pressureView.tag?.toString() ?:  "")
                .param("isDefault", if(defaultSwitch.isChecked) "1" else "0")
                .param("fromtype", 1)
                .param("province", locationHelper.province)
                .param("complication",complicationView.tag)
                .param("glycosylatedHemoglobin",hba1cLiteral)
                .param("city", locationHelper.city)
                .param("area", locationHelper.area)
                .param("longitude", locationHelper.longitude)
                .param("latitude", locationHelper.latitude)
                .param("sensorId", sensorId)
                .param("launcherId", launcherId)
                .post().execute(object : HttpRequest.HttpCallback {
                    // Only the three sensor flows showed the spinner, so only they undo it here.
                    override fun onFailure(result: HttpRequest.ApiResult) {
                        result.handleError()
                        if (fromType == From_Type.FROM_REFERENCE || fromType == From_Type.FROM_EDIT || fromType == From_Type.FROM_MAIN) {
                            progressDialog.dismiss()
                            saveView.isEnabled = true
                        }
                    }

                    // A false type flag dismisses the spinner and shows the server message. A true
                    // flag continues with the add or edit branch below.
                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        val jsonObject = result.getJson(false)

                        if (!jsonObject!!.optBoolean("type")) {
                            progressDialog.dismiss()
                            ToastUtil.showToast(mActivity, jsonObject.optString("msg", getString(R.string.app_unknow)))
                            return
                        }
                        // When adding, the spinner stays up and the second request reports the
                        // result. When editing, the spinner closes, the name is stored locally and
                        // notifyAndFinish runs; the server message is shown only if
                        // notifyAndFinish returned false.
                        if (editType == Edit_Type.ADD) {

                            savePatientInfoById()
                        } else {
                            progressDialog.dismiss()
                            saveView.isEnabled = true
                            updateLocalSensorName()
                            if (notifyAndFinish()) return
                            ToastUtil.showToast(mActivity, jsonObject.optString("msg", getString(R.string.app_unknow)))
                        }
                    }
                })
    }

    /**
     * This always broadcasts "BGDetailsActivity" with this fragment's tag. "WearerActivity" is
     * broadcast for every source except the manage flow. The method returns true only when the
     * check in checkCalibration answered instead of the reference list; every other path finishes the activity and
     * returns false.
     */
    private fun notifyAndFinish(): Boolean {
        if (fromType != From_Type.FROM_MANAGE) {
            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(Intent("WearerActivity"))
        }
        // Receivers can read LOCAL_BROADCAST_FROM to find out that the broadcast came from this
        // fragment's broadcastTag.
        val actionIntent = Intent("BGDetailsActivity")
        actionIntent.putExtra("LOCAL_BROADCAST_FROM", broadcastTag)
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(actionIntent)

        // Only the reference flow looks the sensor up in the local store. If the sensor is not
        // found, both the calibration check and the reference list are skipped and the activity
        // simply finishes.
        if (fromType == From_Type.FROM_REFERENCE) {
            val sensorInfo: SensorInfo? = LauncherSensorHelper.findBySensorId(mAppContext, sensorId)
            if (null != sensorInfo) {
                val record: BgRecord? = AssistantRecordHelper.findLatestRecord(mActivity.applicationContext, sensorId)
                // If checkCalibration succeeds with the latest record for this sensor, the activity
                // finishes at once. Otherwise the list is opened from the sensor info instead.
                if (ReferenceListActivity.checkCalibration(mActivity,sensorId!!,record)) {
                    mActivity.finish()
                    return true
                }
                ReferenceListActivity.startReferenceList(mActivity,sensorInfo)
            }
            mActivity.finish()

        }

        mActivity.finish()
        return false
    }


    /**
     * Follows the same steps as showWeightDialog but in whole centimetres: "170cm" prefills "170",
     * and OK writes "<n>cm" back or clears the row when the input is empty.
     */
    private fun showHeightDialog() {
        val editView = EditText(mActivity)
        editView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
        val height = heightView.text.toString()
        var heightDisplay = ""
        if(!TextUtils.isEmpty(height)) {
            val heightParts = height.trim().split("cm".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            heightDisplay = heightParts[0]
        }
        editView.setText(heightDisplay)
        editView.inputType = InputType.TYPE_CLASS_NUMBER
        val dialog = AlertDialog.Builder(mActivity)
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.personal_data_height) + " cm")
        dialog.setView(editView)
        dialog.setPositiveButton(R.string.app_ok) { _, _ ->
            val heightLiteral = editView.text.toString().trim()
            if (TextUtils.isEmpty(heightLiteral)){
                heightView.text = ""
                return@setPositiveButton
            }
            heightView.text = "${heightLiteral}cm"
        }
        dialog.setNegativeButton(R.string.app_cancel, null)
        dialog.create().show()
        handler.postDelayed(showKeyboardTask,200)
    }

    /**
     * Loads the wearer's profile by patient id.
     */
    private fun loadPatientInfoById() {
        // Used by the manage flow in MANAGE_EDIT mode, by the sensor flows when they are not
        // editing, and by the reload control. A failure shows the empty view. A success hides it
        // before calling applyPatientInfo, which shows it again if the type flag is false.
        ApiRequestFactory.createBaseRequest(mActivity)
                .path("action/jsontwo/patient.jsp")
                .param("action", "getPatientInfoById")
                .param("patientId",patientId)
                .param("userid",mAppContext.userStore.uid)
                .execute(object : HttpRequest.HttpCallback {
                    override fun onFailure(result: HttpRequest.ApiResult) {
                        result.handleError()
                        emptyScrollView!!.visibility = View.VISIBLE
                    }

                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        val jsonObject = result.getJson(false)
                        emptyScrollView!!.visibility = View.GONE
                        applyPatientInfo(jsonObject)
                    }
                })
    }

    /**
     * Loads the wearer's profile by sensor id.
     */
    private fun loadPatientInfoBySensorId() {
        // Used only when a sensor flow is in EDIT mode. Its empty-view handling is the same as in
        // loadPatientInfoById.
        ApiRequestFactory.createBaseRequest(mActivity)
                .path("action/jsontwo/patient.jsp")
                .param("action", "getPatientInfoBySensorId")
                .param("sensorId",sensorId)
                .param("userid",mAppContext.userStore.uid)
                .execute(object : HttpRequest.HttpCallback {
                    override fun onFailure(result: HttpRequest.ApiResult) {
                        emptyScrollView!!.visibility = View.VISIBLE
                        result.handleError()
                    }

                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        val jsonObject = result.getJson(false)
                        emptyScrollView!!.visibility = View.GONE
                        applyPatientInfo(jsonObject)
                    }
                })
    }


    /**
     * Opens a date picker through DatePickerDialogHandler. It passes today's day, month and year,
     * together with year 1900 and the month and day read from a fixed instant in the default time
     * zone; months are Calendar's 0-based values. On a pick, the row text is formatted with
     * DateFormats.dayFormat and then parsed back with yyyy-MM-dd to get milliseconds. The tag then
     * becomes seconds, so 86400000 ms gives 86400.
     */
    fun showBirthdayPicker() {
        val now = Calendar.getInstance()
        now.time = Date(System.currentTimeMillis())
        val nows = now[Calendar.YEAR]
        val nowm = now[Calendar.MONTH]
        val nowd = now[Calendar.DATE]
        val cal = Calendar.getInstance()
        cal.timeInMillis = -2209013939000L
        val mins = cal[Calendar.MONTH]
        val mind = cal[Calendar.DATE]
        DatePickerDialogHandler(mActivity, mind, mins, 1900, nowd, nowm, nows, nowd, nowm, nows, object :  DatePickerDialogHandler.DateSelectListener {
            @Throws(ParseException::class)
            override fun onClick(dialog: DatePickerDialog, max_year: Int, max_month: Int, max_day: Int) {
                now.set(Calendar.YEAR, max_year)
                now.set(Calendar.MONTH, max_month)
                now.set(Calendar.DATE, max_day)
                birthdayView.setText(DateFormats.dayFormat.format(now.time))
                val format     = SimpleDateFormat("yyyy-MM-dd")
                val birthday   = format.parse(birthdayView.text.toString())
                val timestamp  = birthday.time
                birthdayView.tag = timestamp / 1000
            }
        }).show()
    }

    /**
     * Clear all cached views
     */
    fun clearViewCache() {
        if (viewCache != null) viewCache!!.clear()
    }


    /**
     * Upserts the NameValueRecord for sensorId in the default Realm inside a single transaction.
     * It finds the first record with that sensorID, creates one if there is none, and writes the
     * current name text, then closes this Realm instance. Because it reads nameView when it is
     * called, callers run it only once the name is final.
     */
    fun updateLocalSensorName() {
        if (TextUtils.isEmpty(sensorId)) return
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                var record = realm.where(NameValueRecord::class.java).equalTo("sensorID", sensorId).findFirst()
                if (null == record) {
                    record = realm.createObject(NameValueRecord::class.java)
                }
                record!!.sensorID = sensorId
                record.name = nameView.text.toString()
            }
        })
        realm.close()
    }

    /**
     * Reads the five arguments that newInstance writes. The casts to the non-null From_Type and
     * Edit_Type throw if the fragment is built without those arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        patientId = arguments!!.getString(PATIENT_ID_ARG, "0")
        sensorId  = arguments!!.getString(SENSOR_ID_ARG, "")
        launcherId  = arguments!!.getString(LAUNCHER_ID_ARG, "")
        fromType  = arguments!!.getSerializable("From_Type") as From_Type
        editType  = arguments!!.getSerializable("Edit_Type") as Edit_Type
    }

    /**
     * The order matters: views are bound and option lists are built before any load starts,
     * because the load callback writes to those views and indexes those lists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_wearer_edit, container, false)
        mRootView = rootView
        bindViews()
        initOptions()

        // Editing from the edit flow shows the QR code row. The edit flow in other modes, and the
        // reference and main flows, show the scan row instead. The manage flow changes neither row
        // here.
        if (fromType == From_Type.FROM_EDIT && editType == Edit_Type.EDIT) {
            mRootView.findViewById<View>(R.id.ll_qr_code_divider).visibility = View.VISIBLE
            mRootView.findViewById<View>(R.id.ll_qr_code).visibility = View.VISIBLE
        }  else if ((fromType == From_Type.FROM_EDIT && editType != Edit_Type.EDIT) || fromType == From_Type.FROM_REFERENCE || fromType == From_Type.FROM_MAIN) {
            qrcLayout.visibility = View.VISIBLE
        }

        // The manage flow loads by patient id only in MANAGE_EDIT mode. The sensor flows load by
        // sensor id when editing and by patient id otherwise. Any other source loads nothing, so
        // the rows keep their starting values.
        when (fromType) {
        From_Type.FROM_MANAGE -> {
            if (editType == Edit_Type.MANAGE_EDIT) loadPatientInfoById()
        }
        From_Type.FROM_EDIT, From_Type.FROM_REFERENCE, From_Type.FROM_MAIN-> {
             if (editType == Edit_Type.EDIT) loadPatientInfoBySensorId() else  loadPatientInfoById()
        }
        else -> {
        }
    }
        locationHelper = AmapLocationHelper(mActivity.applicationContext)
        locationHelper.startLocation()//启动定位

        return mRootView
    }

    /**
     * Handles results from the picker activities that onClick starts, matched by request code and
     * ignored unless the result is RESULT_OK. Multi-choice pickers return two parallel lists,
     * ILLNESS_TYPE with ids and ILLNESS_TXT with labels. For ids [1, 3] with labels [A, B], the
     * tag becomes "1,3" and the text becomes "A、B".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_LIFE -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                val lifeTypeArray: ArrayList<*> = data!!.extras!!.get("ILLNESS_TYPE") as ArrayList<*>
                val lifeTxtArray: ArrayList<*> = data.extras!!.get("ILLNESS_TXT") as ArrayList<*>
                // When the picker returns nothing, the text and the id list that savePatientInfo*
                // sends are cleared.
                if (lifeTypeArray.size <= 0 || lifeTxtArray.size <= 0) {
                    if (lifeTxtArray.size == 0) {
                        lifeView.text = ""
                        lifeView.tag = ""
                    }
                    return
                }

                var tipsBuilder = ""
                var chosen = ""
                for (i in lifeTxtArray.indices) {
                    tipsBuilder += lifeTxtArray[i] as String
                    chosen += (lifeTypeArray[i] as Number).toInt().toString()
                    if (i+1 != lifeTxtArray.size) {
                        tipsBuilder += "、"
                        chosen += ","
                    }
                }
                lifeView.tag = chosen

                // The label text is shortened for display only: text under 18 characters is shown
                // whole, and longer text becomes its first 15 characters plus "...", 18 characters
                // in all. The tag keeps every id.
                if (tipsBuilder.length < 18) {
                    lifeView.text = tipsBuilder
                } else {
                    lifeView.text = tipsBuilder.substring(0, 15) + "..."
                }

            }
            requestCode == REQUEST_HABIT -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                val habitTypeArray: ArrayList<*> = data!!.extras!!.get("ILLNESS_TYPE") as ArrayList<*>
                val habitTxtArray: ArrayList<*> = data.extras!!.get("ILLNESS_TXT") as ArrayList<*>
                // Handled the same way as the life branch: the row is cleared only when the label
                // list is empty. A non-empty label list with an empty id list leaves the row
                // untouched.
                if (habitTypeArray.size <= 0 || habitTxtArray.size <= 0) {
                    if (habitTxtArray.size == 0) {
                        habitView.text = ""
                        habitView.tag = ""
                    }
                    return
                }

                var tipsBuilder = ""
                var chosen = ""
                for (i in habitTxtArray.indices) {
                    tipsBuilder += habitTxtArray[i] as String
                    chosen += (habitTypeArray[i] as Number).toInt().toString()
                    if (i+1 != habitTxtArray.size) {
                        tipsBuilder += "、"
                        chosen += ","
                    }
                }
                habitView.tag = chosen

                if (tipsBuilder.length < 18) {
                    habitView.text = tipsBuilder
                } else {
                    habitView.text = tipsBuilder.substring(0, 15) + "..."
                }

            }
            // A single-choice picker: ILLNESS_TYPE is one Int and ILLNESS_TXT is one label, and a
            // positive type copies them straight into the tag and the text.
            requestCode == REQUEST_PRESSURE -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                val pressureType: Int = data!!.extras!!.get("ILLNESS_TYPE") as Int
                val pressureTxt: String = data.extras!!.get("ILLNESS_TXT") as String
                if (pressureType > 0) {
                    pressureView.text = pressureTxt
                    pressureView.tag = pressureType
                } else {
                    // A non-positive type clears the text and the tag only when the returned label
                    // is empty.
                    if (pressureTxt == "") {
                        pressureView.text = ""
                        pressureView.tag = ""
                    }
                }
            }
            // Handles the result for request code 42, which carries the string extra RESULT. It is
            // shown through the binded_sn format string, and the row is then disabled so it can no
            // longer start SweepActivity.
            requestCode == 42 -> {
                if (resultCode != Activity.RESULT_OK) return
                val sn = data!!.getStringExtra("RESULT")
                var snString = mActivity.getString(R.string.binded_sn)
                snString = String.format(snString, sn)
                qrSnView.text = snString
                qrcLayout.isEnabled = false
                return
            }
            // Same steps as the life and habit branches, applied to the complication row.
            requestCode == REQUEST_COMPLICATION -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                val complicationTypeArray: ArrayList<*> = data!!.extras!!.get("ILLNESS_TYPE") as ArrayList<*>
                val complicationTxtArray: ArrayList<*> = data.extras!!.get("ILLNESS_TXT") as ArrayList<*>
                if (complicationTypeArray.size <= 0 || complicationTxtArray.size <= 0) {
                    if (complicationTxtArray.size == 0) {
                        complicationView.text = ""
                        complicationView.tag = ""
                    }
                    return
                }

                var tipsBuilder = ""
                var chosen = ""
                for (i in complicationTxtArray.indices) {
                    tipsBuilder += complicationTxtArray[i] as String
                    chosen += (complicationTypeArray[i] as Number).toInt().toString()
                    if (i+1 != complicationTxtArray.size) {
                        tipsBuilder += "、"
                        chosen += ","
                    }
                }
                complicationView.tag = chosen

                if (tipsBuilder.length < 18) {
                    complicationView.text = tipsBuilder
                } else {
                    complicationView.text = tipsBuilder.substring(0, 15) + "..."
                }

            }
        }

    }

    /**
     * The click handler for every row. Text rows open their dialogs at once. List rows only set
     * startActivityClass and requestCode, and the picker activity is started after the when block,
     * with its result arriving in onActivityResult. The save and reload branches return early.
     */
    override fun onClick(v: View) {
        var startActivityClass: Class<*>? = null
        var requestCode = -1
        when (v.id) {
            R.id.ll_weight          -> showWeightDialog()
            R.id.ll_hba1c           -> showHba1cDialog()
            R.id.ll_height          -> showHeightDialog()
            R.id.ll_name            -> showNameDialog()
            R.id.ll_phone           -> showPhoneDialog()
            R.id.ll_type            -> showDiabetesTypeDialog()
            R.id.ll_diagnose_year   -> showDiagnoseYearDialog()
            R.id.ll_family          -> showDiabetesHistoryDialog()
            R.id.ll_birthday        -> showBirthdayPicker()
            // Tapping anywhere on the row, not only on the switch itself, flips the default flag.
            R.id.ll_default         -> defaultSwitch.isChecked = !defaultSwitch.isChecked
            // Shows the current name together with the sensor id after it has passed through
            // Algorithm.encryption.
            R.id.ll_qr_code         -> QrDialogUtil.showSensorQrDialog(mActivity, nameView.text.toString(), Algorithm.encryption(sensorId))
            R.id.ll_qrc             -> SweepActivity.start(mActivity, sensorId)
            // Switches between the two buttons; if neither button is checked, the tap does
            // nothing.
            R.id.ll_sex             -> {
                if(sexGroup.checkedRadioButtonId == R.id.rb_sex_male) sexGroup.check(R.id.rb_sex_female)
                else if(sexGroup.checkedRadioButtonId == R.id.rb_sex_female) sexGroup.check(R.id.rb_sex_male)
            }
            R.id.ll_habit -> {
                startActivityClass = WearerEditHabitActivity::class.java
                requestCode = REQUEST_HABIT
            }
            R.id.ll_life -> {
                startActivityClass = WearerEditLifeActivity::class.java
                requestCode = REQUEST_LIFE
            }
            R.id.ll_pressure -> {
                startActivityClass = WearerEditPressureActivity::class.java
                requestCode = REQUEST_PRESSURE
            }
            R.id.ll_complication -> {
                startActivityClass = WearerEditComplicationActivity::class.java
                requestCode = REQUEST_COMPLICATION
            }
            R.id.tv_save -> {
                // The first failing check wins, in row order. For the diagnosis-year rule, a type
                // tag larger than the number of types counts as 0, so only a known type code of 2
                // or more requires a year. For example, tag 3 with no year gives text05.
                var errorTips : Int    = -1
                val nameLiteral        = nameView.text.toString().trim()
                val phoneLiteral       = phoneView.text.toString().trim()
                errorTips =
                        if(nameLiteral.isEmpty()) R.string.personaldataactivity_text00
                        else if(phoneLiteral.isEmpty()) R.string.wearer_edit_phone_empty
                        else if(birthdayView.text.toString().trim().isEmpty()) R.string.personaldataactivity_text01
                        else if(heightView.text.toString().isEmpty()) R.string.personaldataactivity_text02
                        else if(weightView.text.toString().isEmpty()) R.string.personaldataactivity_text03
                        else if(typeView.text.toString().isEmpty()) R.string.personaldataactivity_text04
                        else if(typeView.tag != null && (typeView.tag as Int).let { if (it > diabetesTypes.size) 0 else it } > 1 && diagnoseYearView.text.toString().isEmpty())
                            R.string.personaldataactivity_text05
                        else if(typeView.tag == null) R.string.personaldataactivity_text04
                        else -1
                if (errorTips != -1) {
                    ToastUtil.showToast(mActivity, getString(errorTips))
                    return
                }

                //check birthday vs diagnosis year
                val birthdayLiteral = birthdayView.text.toString().trim()
                val dateBirthday :Date
                try {
                    dateBirthday = DateFormats.dayFormat.parse(birthdayLiteral)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    ToastUtil.showToast(mActivity, getString(R.string.birthday_setting_error))
                    return
                }
                val cBirthday = Calendar.getInstance()
                cBirthday.time = dateBirthday
                val diagnoseYearLiteral = diagnoseYearView.text.toString().trim()
                // A diagnosis year earlier than the birthday's year is refused; a diagnosis year
                // equal to the birth year passes.
                if(!diagnoseYearLiteral.isEmpty() && Integer.parseInt(diagnoseYearLiteral) < cBirthday[Calendar.YEAR]) {
                    ToastUtil.showToast(mActivity, getString(R.string.year_of_not_less_than_diagnosed_birthday))
                    return
                }


                // These three flows save through the sensor id, which chains into the patient save
                // when adding. Every other flow saves by patient id only.
                if (fromType == From_Type.FROM_REFERENCE || fromType == From_Type.FROM_EDIT || fromType == From_Type.FROM_MAIN) {
                    savePatientInfoBySensorId()
                } else {
                    savePatientInfoById()
                }
                return
            }

            // The reload control always retries by patient id, no matter which load failed.
            R.id.tv_empty_or_reload -> {
                loadPatientInfoById()
                return
            }
        }
        // Reached only by rows that set startActivityClass; the dialog rows leave it null.
        if (null != startActivityClass) {
            startActivityForResult(Intent(mActivity, startActivityClass), requestCode)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Stops the location updates that onCreateView started.
     */
    override fun onStop() {
        super.onStop()
        locationHelper.destroyLocation()
    }

    /**
     * Holds the argument keys shared by newInstance and onCreate, the request codes matched in
     * onActivityResult, and the tag sent with local broadcasts.
     */
    companion object FACTORY {
        private const val TAG = "WearerEditFragment"
        private const val PATIENT_ID_ARG = "ARG_PATIENT_ID"
        private const val SENSOR_ID_ARG  = "ARG_SENSOR_ID"
        private const val LAUNCHER_ID_ARG  = "ARG_LAUNCHER_ID"
        /**
         * The request codes must stay distinct from each other and from 42, because
         * onActivityResult matches them in order and the first match wins.
         */
        private const val REQUEST_LIFE   = 0x303
        private const val REQUEST_HABIT   = 0x99
        private const val REQUEST_PRESSURE   = 0x83
        private const val REQUEST_COMPLICATION   = 0x34a

        /**
         * Sent as LOCAL_BROADCAST_FROM in notifyAndFinish so that receivers can tell which screen
         * sent the broadcast.
         */
        val broadcastTag: String
            get() = TAG

        /**
         * Writes exactly the keys that onCreate reads, storing both enum values as Serializable.
         * Empty sensor and launcher ids are accepted.
         */
        fun newInstance(patientId: String, sensorId: String,launcherId: String, from_type : From_Type,edit_type : Edit_Type): WearerEditFragment {
            val args = Bundle()
            args.putString(PATIENT_ID_ARG, patientId)
            args.putString(SENSOR_ID_ARG, sensorId)
            args.putString(LAUNCHER_ID_ARG, launcherId)
            args.putSerializable("From_Type", from_type)
            args.putSerializable("Edit_Type", edit_type)
            val fragment = WearerEditFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
