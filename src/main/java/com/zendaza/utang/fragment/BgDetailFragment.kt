/*
 * Shows one sensor's detail screen: the current glucose value, the device state text, the time
 * since the last sync, and a chart of today's records with reference points. onCreateView reads
 * the SensorInfo argument and calls initViews, which binds the views and picks a mode. Live mode
 * needs BLE connected or paired and a device serial equal to the sensor ID. Otherwise history mode
 * counts the sensor's stored records on a background thread. Both modes call onRecord(null), which
 * loads today's records and references off the UI thread and hands them to chartHelper. Listeners
 * are added in onActivityCreated and torn down in onDestroy.
 */
package com.zendaza.utang.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.telrezo.ble.data.storage.DateFormats
import com.telrezo.ble.data.storage.SensorRecords
import com.vellanor.ble.sdk.core.entity.BgRecord
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.telvitia.sdk.ble.core.listener.RecordListener
import com.telvitia.sdk.ble.core.listener.ValueListener
import com.d.a.a.a.sensordb.AssistantRecordHelper
import com.d.a.a.a.sensordb.LogRecordHelper
import com.d.a.a.a.sensordb.ReferenceRecordHelper
import com.telvitia.state.BleStateMessages
import com.github.mikephil.charting.charts.CombinedChart
import com.telvitia.state.LogHelper
import com.zendaza.utang.activity.LogActivity
import com.zendaza.utang.activity.ReferenceListActivity
import com.zendaza.utang.activity.RemindActivity
import com.zendaza.utang.chart.BloodGlucoseChart
import com.zendaza.utang.util.DialogHelper
import com.zendaza.utang.util.HistoryChartIntentFactory
import com.zendaza.utang.util.UnitConverter
import com.zendaza.xuetang.R

import java.util.Date
import java.util.HashMap

/**
 * 血糖 1 界面  3 按钮 1 折线图
 */
class BgDetailFragment : BaseFragment(), View.OnClickListener,ValueListener, RecordListener {

    /**
     * Set in onCreateView before initViews runs; every other method reads it, and the listeners
     * that call onRecord and onValue are only registered afterwards, in onActivityCreated.
     */
    private lateinit var sensorInfo: SensorInfo
    private lateinit var btnLog: Button
    private lateinit var btnReference: Button
    private lateinit var btnRemind: Button
    private lateinit var chartHelper: BloodGlucoseChart
    private lateinit var lineChart: CombinedChart
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and
     * refreshRunnable writes tvDeviceTime through it, so the fragment must be created on the main
     * thread.
     */
    private val handler = Handler()
    private lateinit var tvNewLabel: TextView
    private lateinit var tvBgVariable: TextView
    private lateinit var tvDeviceName: TextView
    private lateinit var tvDeviceTime: TextView
    private lateinit var tvUnit: TextView
    private lateinit var refreshReceiver: RefreshReceiver
    /**
     * Assigned only in live mode; onDestroy clears the handler by null token, so it never reads
     * this field.
     */
    private lateinit var refreshRunnable: Runnable
    companion object {
        private const val TAG = "BGDetails1RealFragment"
        fun getTag(): String {
            return TAG
        }
        fun newInstance(bgSensorInfo: SensorInfo): BgDetailFragment {
            val fragment = BgDetailFragment()
            // The key "DATA" must match the one read back in onCreateView(), where the value is cast to
            // SensorInfo.
            fragment.arguments = Bundle().apply { putSerializable("DATA", bgSensorInfo) }
            return fragment
        }
    }
    /**
     * Rebuilds the whole view state by rerunning initViews; it only receives local broadcasts
     * whose action equals className, as registered in onActivityCreated.
     */
    private inner class RefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            initViews()
        }
    }

    /**
     * Can run more than once, through RefreshReceiver, so each call rebinds views and builds and
     * sets up a new chartHelper.
     */
    @SuppressLint("CutPasteId")
    private fun initViews() {
        lineChart = mRootView.findViewById(R.id.lineChartView1)
        lineChart.setOnClickListener(this)
        btnLog = mRootView.findViewById(R.id.btn_log)
        btnRemind = mRootView.findViewById(R.id.btn_remind)
        btnReference = mRootView.findViewById(R.id.btn_reference)
        tvBgVariable = mRootView.findViewById(R.id.tv_bg_variable)
        tvDeviceName = mRootView.findViewById(R.id.tv_device_name)
        tvNewLabel = mRootView.findViewById(R.id.tv_new_labe)
        tvUnit = mRootView.findViewById(R.id.tv_unit)
        tvDeviceTime = mRootView.findViewById(R.id.tv_device_time)
        tvUnit.text = UnitConverter.getUnitLabel(mActivity)

        btnLog.setOnClickListener(this)
        btnRemind.setOnClickListener(this)
        btnReference.setOnClickListener(this)

        chartHelper = BloodGlucoseChart(
            mActivity,
            lineChart
        )
        chartHelper.setupChart()
        mRootView.findViewById<View>(R.id.btn_remind).setOnClickListener(this)

        // Live mode requires both a connected or paired state and a matching serial; anything else
        // falls through to history mode below.
        if (mAppContext.bleManager.connectionState.isConnect || mAppContext.bleManager.connectionState.isPaired) {
            //这已经创建成功的传感器ID 和当前设备ID,与扫描出来的不一样为新传感器


            if (sensorInfo.sensorId == mAppContext.bleManager.deviceSerial) {

                if (mAppContext.bleManager.deviceSerial == sensorInfo.sensorId) {
                    // 实时数据
                    var record =
                        AssistantRecordHelper.findLatestRecord(mAppContext, sensorInfo.sensorId)

                    LogHelper.debug(className, "initView 正常判定为连接状态")
                    if (record != null) {
                        LogHelper.debug(className, "initView ${record.toString()}")
                    }
                    // No record or glucose <= 0 shows "---", glucose above 25 shows the
                    // out_of_range string, and anything else is converted and printed with two
                    // decimals, e.g. a converted 5.6 becomes "5.60".
                    if (null == record || record.glucose <= 0) {
                        tvBgVariable.text = "---"
                    } else {
                        if (record.glucose > 25) {

                            tvBgVariable.setText(R.string.out_of_range)
                        } else {
                            tvBgVariable.text =
                                String.format("%1.2f", UnitConverter.toUnitFloat(mActivity, record.glucose))
                        }
                    }

                    // Hides the status view only when both hold: the working state equals 20101
                    // and the Bluetooth adapter is disabled.
                    val isDisconnect =
                        20101 == mAppContext.bleManager.connectionState.deviceWorkingState && !BluetoothAdapter.getDefaultAdapter().isEnabled
                    val tvStatus: TextView = mRootView.findViewById(R.id.tv_status)
                    tvStatus.visibility = if (isDisconnect) View.GONE else View.VISIBLE
                    tvDeviceName.text =
                        BleStateMessages.describeState(mAppContext!!.bleManager!!.connectionState!!.deviceWorkingState)
                }
                // Shows the time since syncTime as hours:minutes:seconds and reposts itself every
                // second. Example: elapsed 3,725,000 ms gives 3725 s, which is 1 h, 2 min, 5 s,
                // shown as "001:02:05". Past 7 days (604,800,000 ms, which still fits in Int) it
                // shows the placeholder, so hours never need more than three digits.
                refreshRunnable = Runnable {
                    val time = mAppContext.bleManager.syncTime
                    val elapsed = System.currentTimeMillis() - time
                    if (elapsed > 7 * 24 * 3600 * 1000) {
                        tvDeviceTime.text = "---:--:--"
                    } else {
                        val elapsedSecond = elapsed / 1000
                        val sec = (elapsedSecond % 60).toInt()
                        val min = (elapsedSecond / 60 % 60).toInt()

                        val hour = (elapsedSecond / 60 / 60).toInt()

                        tvDeviceTime.text = String.format(
                            "%03d:%02d:%02d", hour,
                            min, sec
                        )
                    }
                    handler.postDelayed(refreshRunnable, 1000)
                }
                // one refresh chain: an earlier initViews' chain ends here
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(refreshRunnable, 1000)

                // Loads the chart for live mode, and the return keeps the history-mode branch
                // below from also running.
                onRecord(null)
                return
            }
        }

        // Dismissed on the UI thread once the record list has loaded, unless the activity is
        // already finishing.
        val progressDialog: ProgressDialog =
            DialogHelper.createProgressDialog(mActivity, mActivity.getString(R.string.bgdetails1realfragment_text1))

        Thread(Runnable {
            val list: List<BgRecord> = SensorRecords.getSensorRecords(
                sensorInfo.launcherId,
                sensorInfo.sensorId,
                mAppContext
            )
            mActivity.runOnUiThread(Runnable {
                // In history mode the big value field shows the number of stored records rather
                // than a glucose reading, so the unit label and device name are replaced with
                // fixed strings.
                tvBgVariable.text = list.size.toString() + ""
                tvUnit.setText(R.string.bgdetails1realfragment_text2)
                tvNewLabel.visibility = View.INVISIBLE
                tvDeviceName.setText(R.string.bgdetails1realfragment_text3)

                if (!mActivity.isFinishing) {
                    progressDialog.dismiss()
                }
            })
        }).start()

        // Starts the chart load at once, in parallel with the record-count thread above.
        onRecord(null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mRootView = inflater.inflate(R.layout.fragment_details_1, container, false)
        // The !! throws if the fragment was created without arguments, i.e. not through
        // newInstance.
        sensorInfo = arguments!!.getSerializable("DATA") as SensorInfo

        initViews()

        return mRootView
    }

    /**
     * Chart clicks are turned off while the intent is built off the UI thread, and turned back on
     * only after the activity has been started.
     */
    private fun openChartDetail() {
        //防止频繁点击
        lineChart.isClickable =false
        Thread(Runnable {
            val mIntent = HistoryChartIntentFactory.buildHistoryIntent(mActivity,sensorInfo)
            mActivity.runOnUiThread(Runnable {
                mActivity.startActivity(mIntent)
                lineChart.isClickable =true
            })
        }).start()
    }

    /**
     * Called by the BLE glucose listener with a new record and by initViews with null. A non-null
     * record updates the value only while the connected serial still matches this sensor. Every
     * call reloads today's records and redraws the chart.
     */
    override fun onRecord(record: BgRecord?) {
        mActivity.runOnUiThread {
            if (null != record) {
                val serial = mAppContext.bleManager.deviceSerial
                if (serial == sensorInfo.sensorId) {
                    tvBgVariable.text = String.format(
                        "%1.2f",
                        UnitConverter.toUnitFloat(mActivity, record.glucose)
                    )
                }
            }
        }
        Thread(Runnable {
            val records =
                AssistantRecordHelper.findTodayRecords(mAppContext, sensorInfo.sensorId)

            Thread(Runnable {
                // 逐条读取今日记录，结果未使用
                for (i in records.orEmpty().indices) {
                    records[i]
                }
            }).start()

            // With no records today the chart keeps whatever data it last showed.
            if (records == null || records.isEmpty()) {
                return@Runnable
            }


            val references = ReferenceRecordHelper.findBySensorIdOrdered(
                mAppContext,
                sensorInfo.sensorId
            )

            val referenceValues = HashMap<Int, Int>()
            if (references != null) {
                //以最后一次测量命令时间以头时间加上
                val sensorReadingTimestamp: Long = LogRecordHelper.getLatestType6Time(
                    mAppContext,
                    sensorInfo.sensorId
                )

                // The map is keyed by slot index, so a later reference in the ordered list
                // overwrites an earlier one that falls in the same slot.
                for (bgReference in references) {

                    val timestamp: Long = bgReference.timestamp
                    val value: Int = bgReference.reference
                    // 每 3 分钟一个序号
                    val index: Int = ((timestamp - sensorReadingTimestamp) / 180000).toInt()
                    LogHelper.debug(
                        className,
                        "参比时间:" + DateFormats.dateTimeFormat.format(Date(timestamp)) + ",算出序号:" + index + "，参比值：" + value
                    )
                    referenceValues[index] = value
                }
            }
            chartHelper.updateData(records, referenceValues)
        }).start()

    }

    /**
     * The value argument is ignored; only the device state text is refreshed from connectionState.
     */
    override fun onValue(value: Int) {
        mActivity.runOnUiThread {
            tvDeviceName.text =
                BleStateMessages.describeState(mAppContext.bleManager.connectionState.deviceWorkingState)
        }

    }

    override fun onActivityCreated(bundle: Bundle?) {
        // The receiver and listeners are registered here; onDestroy() unregisters the receiver and
        // removes the listener.
        super.onActivityCreated(bundle)

        refreshReceiver = RefreshReceiver()
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(refreshReceiver, IntentFilter(className))
        mAppContext!!.bleManager.addGlucoseListener(this)
        mAppContext.bleManager!!.setSensorStateListener(this)
    }

    /**
     * Each of the three buttons opens its activity with sensorInfo under the "DATA" extra. A chart
     * click goes to openChartDetail instead, and any other id leaves the intent null, so nothing
     * starts.
     */
    override fun onClick(v: View) {
        var intent: Intent? = null
        when (v.id) {
            R.id.btn_log -> {
                intent = Intent(this.mActivity, LogActivity::class.java)
            }
            R.id.btn_reference -> {
                intent = Intent(this.mActivity, ReferenceListActivity::class.java)
            }
            R.id.btn_remind -> {
                intent = Intent(this.mActivity, RemindActivity::class.java)
            }
            R.id.lineChartView1 -> {
                openChartDetail()
                return
            }
        }

        intent?.let {
            it.putExtra("DATA", sensorInfo)
            mActivity.startActivity(it)
        }
    }


    /**
     * Removing every handler post stops the once-a-second refresh chain, which would otherwise
     * keep reposting after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(refreshReceiver)
        mAppContext.bleManager.removeGlucoseListener(this)
        handler.removeCallbacksAndMessages(null)


    }
}
