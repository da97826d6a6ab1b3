/*
 * Lists, adds, edits and deletes the blood-glucose reference entries of one sensor, then writes
 * them to the connected device, the local database and the server. The sensor arrives as the
 * "DATA" extra, and onCreate builds the views before loading stored rows into records. The
 * adapter, the dialogs and the save path all share and change records in memory until Save. Saving
 * runs on worker threads: with supported firmware the list is first sent to the device and
 * onProgress continues on success, otherwise it goes straight to storeAndUploadRecords, which
 * stores, recalculates, uploads and closes the screen. The companion uses the stored references,
 * the wearer info and a step code to choose between this screen, the wearer screen, a server check
 * and a calibration message.
 */
package com.zendaza.utang.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.telrezo.ble.data.storage.DateFormats
import com.jalmenex.monitor.app.core.calc.GlucoseCalculator
import com.vellanor.ble.sdk.core.entity.BgRecord
import com.vellanor.ble.sdk.core.entity.BgReference
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.telvitia.sdk.ble.core.listener.PairListener
import com.telvitia.sdk.ble.core.listener.ProgressListener
import com.d.a.a.a.sensordb.AssistantRecordHelper
import com.d.a.a.a.sensordb.LauncherSensorHelper
import com.d.a.a.a.sensordb.LogRecordHelper
import com.d.a.a.a.sensordb.ReferenceRecordHelper
import com.lorrorix.framework.util.HttpRequest
import com.zendaza.utang.chart.ReferenceDialog
import com.zendaza.utang.util.ApiRequestFactory
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.GlucoseRecordSync
import com.zendaza.utang.util.ToastUtil
import com.zendaza.utang.util.UnitConverter
import com.zendaza.xuetang.R
import org.json.JSONException
import java.util.Date

/**
 * Acts as its own click listener for the on-screen buttons, and as the ProgressListener that
 * receives device write results once saveRecords registers it.
 */
class ReferenceListActivity : BaseActivity(), View.OnClickListener, ProgressListener {


    /**
     * Working copy of the sensor's references; edits stay here and reach the database and server
     * only through storeAndUploadRecords.
     */
    private val records = arrayListOf<BgReference>()
    /**
     * Null until a save starts; it is created on the UI thread by saveRecords and dismissed when
     * the save completes or the device write fails.
     */
    private var progressDialog: ProgressDialog? = null
    private lateinit var referenceDialog: ReferenceDialog
    /**
     * Read from the intent in onCreate before anything else uses it.
     */
    private lateinit var sensorInfo: SensorInfo

    private lateinit var listView: ListView
    private lateinit var emptyView: RelativeLayout
    private lateinit var adapter: ReferenceAdapter
    private lateinit var addButton: Button
    private lateinit var saveButton: Button
    private lateinit var operationLayout: LinearLayout


    /**
     * Appends the sensor's stored rows in the helper's order and clears isUpdate on each one in
     * memory. It appends rather than replaces, so calling it a second time would duplicate the
     * entries.
     */
    private fun loadRecords() {
        records.addAll(ReferenceRecordHelper.findBySensorIdOrdered(appContext, sensorInfo.sensorId))
        for (record in records) {
            record.isUpdate = 0
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns true when no dialog was opened (device not connected to this sensor, or the list
     * already full) and false when the entry dialog is shown; the callers shown ignore the result.
     */
    private fun addRecord(): Boolean {

        if (!appContext.bleManager.isActive || appContext.bleManager.deviceSerial != sensorInfo.sensorId) {
            ToastUtil.showToast(activity, getString(R.string.please_try_again_when_connected))
            return true
        }
        // Caps the list at 16: with 15 entries one more may be added, and with 16 the limit toast
        // appears instead.
        if (records.size < 16) {
            referenceDialog.show(object : ReferenceDialog.ReferenceListener {
                override fun onSave(date: Date, reference: Double) {
                    val record = BgReference()
                    record.sensorId = sensorInfo.sensorId
                    record.userId = Integer.parseInt(appContext.userStore.uid)
                    record.isUpdate = 0
                    // The value is stored as an integer in tenths, truncated: 7.5 becomes 75 and
                    // 7.56 also becomes 75. The new entry exists only in memory until Save.
                    record.reference = (reference * 10).toInt()
                    record.timestamp = date.time
                    records.add(record)
                    adapter.notifyDataSetChanged()
                }
            }, true)
            return false
        } else {
            ToastUtil.showToast(activity, getString(R.string.you_can_only_enter_16_reference))
        }
        return true
    }

    private fun saveRecords() {
        // Runs on a new thread so the checks and the device write stay off the UI thread; for that
        // reason the progress dialog is created through runOnUiThread.
        Thread(Runnable {
            if (!appContext.bleManager.isActive || appContext.bleManager.deviceSerial != sensorInfo.sensorId) {
                ToastUtil.showToast(activity, getString(R.string.please_try_again_when_connected))
                return@Runnable
            }

            // Without firmware support, at least one entry is required; with support, an empty
            // list is allowed and handled below.
            if (records.isEmpty() && !appContext.bleManager.isFirmwareSupported) {
                ToastUtil.showToast(activity, getString(R.string.please_ensure_that_at_least_one_reference_refers_to_blood))
                return@Runnable
            }

            activity.runOnUiThread {
                progressDialog = DialogHelper.createProgressDialog(activity, getString(R.string.please_wait_while_the_data_is_being_updated))
            }


            if (appContext.bleManager.isFirmwareSupported) {
                // With supported firmware and an empty list, one placeholder entry with value 0
                // and the current time is added so the device write has content. The same
                // placeholder is later stored and uploaded as well.
                if (records.isEmpty()) {
                    val record = BgReference()
                    record.timestamp = System.currentTimeMillis()
                    record.setReference(0)
                    records.add(record)
                }
                // The progress listener is registered after the write starts. onProgress then
                // decides the outcome: 11202 continues into storeAndUploadRecords, and 11204 shows the
                // failure toast.
                appContext.bleManager.bleDevice.sendReferences(records)
                appContext.bleManager.addConnectStateListener(this)
            } else {
                // Without firmware support the device write is skipped, and the list goes straight
                // to storage and upload.
                storeAndUploadRecords()
            }
        }).start()
    }

    /**
     * Replaces the sensor's stored references with the in-memory list and triggers a glucose
     * recalculation. It then uploads the list and closes the screen on either server outcome.
     */
    private fun storeAndUploadRecords() {
        Thread {

            // Deleting before saving makes the list the complete set for this sensor, so entries
            // removed from the list also disappear from the database.
            ReferenceRecordHelper.deleteBySensorId(appContext, sensorInfo.sensorId)
            ReferenceRecordHelper.saveNewRecords(appContext, records)

            val listener = NoOpBleListener
            var isUpdated = false
            var state = appContext.bleManager.connectionState
            // The BLE manager recalculates only when a device is connected or paired and it is
            // this sensor. Otherwise the calculator recomputes from the latest type-6 log time.
            if (state.isConnect || state.isPaired) {
                if (appContext.bleManager.deviceSerial == sensorInfo.sensorId) {
                    appContext.bleManager.runInspection(false, listener, true)
                    isUpdated = true
                }
            }
            if (!isUpdated) {
                val lastTime = LogRecordHelper.getLatestType6Time(appContext, sensorInfo.sensorId)
                GlucoseCalculator.calculateBloodGlucose(appContext, sensorInfo.launcherId, sensorInfo.sensorId, lastTime, listener, true)
            }

            try {
                GlucoseRecordSync.uploadSensorRecords(appContext, sensorInfo.sensorId, records, object : HttpRequest.HttpCallback {
                    override fun onSuccess(result: HttpRequest.ApiResult) {
                        activity.runOnUiThread {
                            progressDialog?.dismiss()
                            // Both upload outcomes dismiss the dialog and finish the screen half a
                            // second later.
                            Handler().postDelayed({ finish() }, 500)
                        }
                    }

                    override fun onFailure(result: HttpRequest.ApiResult) {
                        // On upload failure, this sensor's stored rows are marked with isUpdate 1.
                        ReferenceRecordHelper.updateIsUpdate(appContext, sensorInfo.sensorId, 1)
                        activity.runOnUiThread {
                            progressDialog?.dismiss()
                            Handler(appContext.mainLooper).postDelayed({ finish() }, 500)
                        }
                    }
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }.start()
    }

    /**
     * Codes other than 11202 and 11204 are ignored, so the progress dialog stays up until one of
     * those two arrives.
     */
    override fun onProgress(progress: Int) {
        // 11204 means the references could not be written to the device
        if (progress == 11202) {
            storeAndUploadRecords()
        } else if (progress == 11204) {
            activity.runOnUiThread {
                progressDialog!!.dismiss()
                Toast.makeText(activity, R.string.save_reference_failure, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Dispatches by view id; a null view matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_head_back -> finish()
            R.id.btn_add -> addRecord()
            R.id.btn_save -> saveRecords()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reference_list)

        // The extra must hold a SensorInfo. Both initViews and loadRecords read sensorInfo, so it
        // is set first.
        sensorInfo = intent.getSerializableExtra("DATA") as SensorInfo

        initViews()
        // loadRecords calls the adapter that initViews creates, so it has to run afterwards.
        loadRecords()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The two literals differ, so the condition is always true and the add/save menu is always
        // inflated.
        if ("_acme" != "_globex") menuInflater.inflate(R.menu.menu_referencelistactivity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the progress listener that saveRecords adds, so the BLE manager stops reporting
        // to this destroyed activity.
        appContext.bleManager.removeConnectStateListener(this)
    }

    /**
     * Returns true for the add and save items, whatever addRecord returns.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_add -> addRecord()
            R.id.menu_save -> saveRecords()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun initViews() {
        val toolbar = setupToolbar()
        toolbar?.setTitle(R.string.the_reference_refers_to_blood)

        // The dialog takes sensorInfo, so it can only be built after onCreate has read the extra.
        referenceDialog = ReferenceDialog(this, sensorInfo)
        listView = findViewById(R.id.lv_details_2_behavior) as ListView
        emptyView = findViewById(R.id.rl_empty) as RelativeLayout
        listView.setFooterDividersEnabled(false)
        listView.setHeaderDividersEnabled(false)
        adapter = ReferenceAdapter()
        listView.adapter = adapter
        // After confirmation, a long-press removes the entry from the in-memory list only; the
        // database changes on the next save.
        listView.setOnItemLongClickListener { parent, view, position, id ->
            DialogHelper.showConfirmDialog(activity, null, activity.getString(R.string.determine_delete), object : DialogHelper.ConfirmDialogListener {
                override fun onNegative(dialog: DialogInterface?, which: Int) {

                }

                override fun onPositive(dialog: DialogInterface?, which: Int) {
                    records.removeAt(position)
                    adapter.notifyDataSetChanged()
                }
            })
            return@setOnItemLongClickListener true

        }
        // A tap edits the tapped BgReference in place, so the same object inside records changes
        // and no new entry is added.
        listView.setOnItemClickListener { parent, view, position, id ->
            val bgReference = (parent.adapter as ReferenceAdapter).getItem(position)


            referenceDialog.showForEdit(object : ReferenceDialog.ReferenceListener {
                override fun onSave(date: Date?, reference: Double) {
                    bgReference.sensorId = sensorInfo.sensorId
                    bgReference.userId = Integer.parseInt(appContext.userStore.uid)
                    bgReference.isUpdate = 0
                    bgReference.reference = (reference * 10).toInt()
                    // An edit needs a date; a null date from the dialog throws here.
                    bgReference.timestamp = date?.time!!
                    adapter.notifyDataSetChanged()
                }
            }, bgReference)
        }

        // Keeps the empty placeholder in step with records whenever the list adds or removes row
        // views.
        listView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {

            override fun onChildViewRemoved(parent: View?, child: View?) {
                emptyView.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                emptyView.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
            }
        })


        // Build-flavor switch: this flavor shows on-screen buttons instead of the options menu
        val onScreenButtons = "_acme" == "_globex"
        // With these literals the flag is false, so the buttons are never looked up or wired and
        // the lateinit button fields stay unset. Add and save are reached only through the options
        // menu.
        if (onScreenButtons) {
            addButton = findViewById(R.id.btn_add) as Button
            saveButton = findViewById(R.id.btn_save) as Button
            operationLayout = findViewById(R.id.ll_operation) as LinearLayout
            operationLayout.visibility = View.VISIBLE
            addButton.setOnClickListener(this)
            saveButton.setOnClickListener(this)
        }
    }

    /**
     * Reads records directly by index, so every change to records needs notifyDataSetChanged
     * before the rows refresh.
     */
    private inner class ReferenceAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val holder: ViewHolder

            // Inflates the row and caches its views on first use; recycled rows reuse the holder
            // kept in the tag.
            if (convertView == null) {
                convertView = activity.layoutInflater.inflate(R.layout.listitem_behavior, parent, false)
                holder = ViewHolder()
                holder.timeView = convertView!!.findViewById(R.id.tv_time) as TextView
                holder.contentView = convertView.findViewById(R.id.tv_content) as TextView
                holder.photoView = convertView.findViewById(R.id.iv_poto) as ImageView
                holder.typeView = convertView.findViewById(R.id.iv_type) as ImageView
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }

            val reference = getItem(position)
            holder.timeView!!.text = DateFormats.monthDayTimeFormat.format(Date(reference.timestamp))
            // Converts the stored tenths value into the display unit, which is printed with one
            // decimal followed by the unit label.
            val value = UnitConverter.toUnitInt(activity, reference.reference)
            holder.contentView!!.text = getString(R.string.the_reference_refers_to_blood) + ":" + String.format("%1.1f", value) + UnitConverter.getUnitLabel(activity)
            return convertView
        }


        override fun getItem(position: Int): BgReference {
            return records[position]
        }

        /**
         * Uses the position as the id, so ids shift when an earlier entry is deleted.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return records.size
        }
    }

    companion object {
        private val TAG = "ReferenceListActivity"

        /**
         * The stored references decide the route. If any exist, the list opens at once. If none
         * exist, step picks what comes next: -1 opens WearerActivity, 0 asks the server and
         * relaunches with 1 or -1, 1 runs checkCalibration, and any other value does nothing.
         */
        fun launchSensor(activity: Activity, sensorID: String, step: Int) {
            val latestRecord = AssistantRecordHelper.findLatestRecord(activity.applicationContext, sensorID)
            val bgSensorInfo = LauncherSensorHelper.findBySensorId(activity.applicationContext, sensorID)
            if (bgSensorInfo == null) {
                ToastUtil.showToast(activity, activity.getString(R.string.please_try_again_after_connecting_the_device))
                return
            }
            val records = ReferenceRecordHelper.findBySensorIdOrdered(activity, bgSensorInfo.sensorId)
            if (records == null || records.isEmpty()) {
                // When the sensor has wearer information, the step codes are skipped and the flow
                // goes straight to the calibration check.
                if (bgSensorInfo.hasInformationWearer == 1) {
                    if (checkCalibration(activity, sensorID, latestRecord)) return
                } else {
                    if (step == -1) {
                        WearerActivity.start(activity, bgSensorInfo.sensorId, bgSensorInfo.launcherId, WearerActivity.FromType.FROM_REFERENCE)
                        return
                    } else if (step == 0) {
                        val dialog = DialogHelper.createProgressDialog(activity, activity.getString(R.string.please_wait_while_the))
                        ApiRequestFactory.createBaseRequest(activity)
                                .path("action/jsontwo/patient.jsp")
                                .param("action", "judgePatientInfoExistBySensorId")
                                .param("sensorId", sensorID)
                                .execute(SensorCheckCallback(dialog, activity, sensorID))
                        return
                    }
                    if (step == 1) {
                        if (checkCalibration(activity, sensorID, latestRecord)) return
                    } else {
                        return
                    }
                }
            }

            // Reached when references already exist, or when checkCalibration returned false.
            startReferenceList(activity, bgSensorInfo)
        }

        /**
         * Opens this screen with the sensor as the DATA extra, then sets the sensor's state to 1
         * and saves it.
         */
        fun startReferenceList(context: Context, bgSensorInfo: SensorInfo) {
            val intent = Intent(context, ReferenceListActivity::class.java)
            intent.putExtra("DATA", bgSensorInfo)
            context.startActivity(intent)
            bgSensorInfo.setState(1)
            LauncherSensorHelper.saveLauncherSensor(context.applicationContext, bgSensorInfo)
        }

        /**
         * Returns true when it has shown a message and the caller must stop, and false when the
         * list may open.
         */
        fun checkCalibration(activity: Activity, sensorID: String, latestRecord: BgRecord?): Boolean {
            val lastCalibrationTime = LogRecordHelper.getLatestType4Time(activity.applicationContext, sensorID)

            // A latest record with serialNum above 60 skips the time checks and lets the list
            // open.
            if (latestRecord != null && latestRecord.serialNum > 60) {
                return false
            }

            // A zero type-4 time shows the no-data toast and blocks the list.
            if (lastCalibrationTime == 0L) {
                ToastUtil.showToast(activity, activity.getString(R.string.temporarily_no_data_collected))
                return true
            } else {
                // 191 minutes after the last calibration
                val criticalTime = lastCalibrationTime + 11460000L
                if (criticalTime < System.currentTimeMillis()) {
                    ToastUtil.showToast(activity, activity.getString(R.string.reconnect_the_device_and_try_again))
                    return true
                }

                val pattern = activity.getString(R.string.calibration_reference_refers_to_blood)
                // Example: a last calibration at 10:00 gives a critical time of 13:11. Before
                // 13:11, that time is shown in both a toast and an alert.
                val msg = String.format(pattern, DateFormats.monthDayTimeFormat.format(Date(criticalTime)))
                ToastUtil.showToast(activity, msg)
                DialogHelper.showAlertDialog(activity, null, msg)
                return true
            }
        }
    }

    /**
     * getView looks up photoView and typeView but sets only timeView and contentView.
     */
    internal class ViewHolder {
        var timeView: TextView? = null
        var contentView: TextView? = null
        var photoView: ImageView? = null
        var typeView: ImageView? = null
    }

    /**
     * Passed to both recalculation calls, so their pairing callbacks are discarded.
     */
    private object NoOpBleListener : PairListener {
        override fun onPair(paramInt1: Int, paramInt2: Int) {
        }

    }

    /**
     * Handles the server check that launchSensor starts with step 0, then re-enters launchSensor
     * with a resolved step.
     */
    class SensorCheckCallback(private val dialog: ProgressDialog, private val activity: Activity, private val sensorId: String) : HttpRequest.HttpCallback {
        override fun onSuccess(result: HttpRequest.ApiResult) {
            // On success the reply is read but not used, and the flow always continues with step
            // -1, which opens the wearer screen.
            result.getJson(false)
            dialog.dismiss()
            ReferenceListActivity.launchSensor(activity, sensorId, -1)
        }

        override fun onFailure(result: HttpRequest.ApiResult) {
            dialog.dismiss()

            // Without a reply (no network) the error is shown and nothing opens.
            val json = result.getJson(true) ?: return

            // An existing patient leads to step 1 (calibration check) and anything else to -1
            // (wearer screen); a missing isExist counts as false.
            val isExist = json.optBoolean("isExist")
            ReferenceListActivity.launchSensor(activity, sensorId, if (isExist) 1 else -1)
        }
    }
}
