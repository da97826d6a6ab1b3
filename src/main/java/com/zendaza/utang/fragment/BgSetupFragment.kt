/*
 * Setup screen for one sensor. newInstance stores the SensorInfo in the arguments, and
 * onCreateView reads it back, inflates the layout, fills listData and wires the views. StepAdapter
 * shows listData through recycled rows, each holding a ViewHolder. The reference button opens the
 * reference list for the sensor's id in a mode chosen by its note. The log button passes the same
 * SensorInfo on to LogActivity.
 */
package com.zendaza.utang.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.vellanor.ble.sdk.core.entity.SensorInfo
import com.zendaza.utang.activity.LogActivity
import com.zendaza.utang.activity.ReferenceListActivity
import com.zendaza.xuetang.R
import java.util.ArrayList
import java.util.HashMap

/**
 * Shows fixed instruction rows plus reference and log buttons for the SensorInfo passed through
 * newInstance.
 */
class BgSetupFragment : BaseFragment(), View.OnClickListener {

    /**
     * Holds the sensor read from the arguments; both buttons use it.
     */
    private var sensorInfo: SensorInfo? = null

    /**
     * Row data kept on the fragment object, which outlives its view; StepAdapter reads it live by
     * index.
     */
    private val listData = ArrayList<HashMap<String, Any>>()
    private var adapter: StepAdapter? = null

    private var addReferenceButton: Button? = null

    /**
     * Fills the list with three rows in a fixed order, each holding its text under the key "cont".
     */
    private fun buildListItems() {
        // The fragment can create its view again, for example when it returns from the back stack,
        // and this field survives that. Clearing it keeps the list at three rows instead of six.
        listData.clear()
        var cont = mActivity.getString(R.string.bgdetails1initifragment_text_07)
        if ("_brand_a" == "_brand_b") {
            cont = "Instruction for Calibration:\n" + cont
        }
        var dataMap = hashMapOf<String, Any>(
                "cont" to cont
        )
        listData.add(dataMap)


        // 2
        cont = mActivity.getString(R.string.bgdetails1initifragment_text_08)
        dataMap = hashMapOf<String, Any>(
                "cont" to cont
        )
        listData.add(dataMap)

        // Third and last row; once this has run, StepAdapter.getCount returns 3.
        cont = mActivity.getString(R.string.bgdetails1initifragment_text_09)
        dataMap = hashMapOf<String, Any>(
                "cont" to cont
        )
        listData.add(dataMap)
    }

    /**
     * Initialize controls, at the same time set click listeners
     */
    private fun initViews() {
        addReferenceButton = mRootView.findViewById<View>(R.id.btn_add_reference) as Button
        val btnLog = mRootView.findViewById<View>(R.id.btn_log)
        btnLog.setOnClickListener(this)

        addReferenceButton!!.setOnClickListener(this)

        // The adapter is set after buildListItems has run, so its first layout already sees all
        // rows without a call to notifyDataSetChanged.
        val listView = mRootView.findViewById<View>(R.id.lv_1_init) as ListView
        adapter = StepAdapter()
        listView.setAdapter(adapter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The view returned by super is discarded; mRootView is assigned from the inflation below.
        super.onCreateView(inflater, container, savedInstanceState)

        val bundle = arguments
        // This requires arguments from newInstance. Without them the bang operator throws, and a
        // missing "DATA" entry fails the cast.
        sensorInfo = bundle!!.getSerializable("DATA") as SensorInfo

        // attachToRoot is false because the FragmentManager adds the returned view to container
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_details_1_init, container, false)

        // Build views to show
        buildListItems()
        initViews()

        return mRootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_add_reference -> {
                // The bang operator holds here, because onCreateView assigns sensorInfo before
                // initViews wires up this button.
                val info = sensorInfo!!
                // TextUtils.isEmpty treats a null note and an empty note alike, and both choose
                // mode 0. Any other note chooses mode 1.
                if (TextUtils.isEmpty(info.note)) {
                    //Add Reference
                    ReferenceListActivity.launchSensor(
                            mActivity,
                            info.sensorId, 0)
                } else {
                    ReferenceListActivity.launchSensor(
                            mActivity,
                            info.sensorId, 1)
                }
            }

            R.id.btn_log -> {
                val i = Intent(mActivity, LogActivity::class.java)
                // Forwards the same sensor under the "DATA" key that this fragment itself reads.
                i.putExtra("DATA", sensorInfo)
                mActivity.startActivity(i)
            }
        }
    }

    /**
     * Adapter over listData; the row count, the items and the ids all come straight from the list
     * and its positions.
     */
    internal inner class StepAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return listData.size
        }

        override fun getItem(i: Int): Any {
            return listData[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Inflates a row only when none is recycled. A recycled row reuses the holder stored in
         * its tag.
         */
        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View? {

            // Starts as the recycled row, if one is given; otherwise it is replaced by a fresh
            // inflation.
            var vi: View? = convertView
            val viewHolder: ViewHolder?

            if (convertView == null) {
                val inflater = mActivity.layoutInflater
                // viewGroup is used only for layout parameters and the row is not attached to it,
                // because an adapter must return its row detached.
                vi = inflater.inflate(R.layout.listitem_details_init, viewGroup, false)

                viewHolder = ViewHolder()
                viewHolder.textView = vi!!.findViewById<View>(R.id.tv_content) as TextView
                vi.tag = viewHolder

            } else viewHolder = vi!!.tag as ViewHolder

            val data = listData[i]
            // Every map built in buildListItems stores a String under "cont", so this cast holds
            // for those rows.
            viewHolder.textView!!.text = data["cont"] as String
            return vi
        }
    }

    /**
     * Caches the row's TextView, so findViewById runs once per inflated row rather than on every
     * getView.
     */
    internal class ViewHolder {
        var textView: TextView? = null
    }

    companion object {

        private val TAG = "BGDetails1InitiFragment"

        /**
         * Returns TAG, so callers get the same string without access to the private field.
         */
        val fragmentTag: String
            get() = TAG

        /**
         * Creates a new instance of a [BgSetupFragment]
         * @param sensor device info
         * @return a new instance of the fragment
         */
        fun newInstance(sensor: SensorInfo): BgSetupFragment {
            // Store our arguments
            val bundle = Bundle()
            // This key must match the one read back in onCreateView.
            bundle.putSerializable("DATA", sensor)

            // Create our fragment
            val fragment = BgSetupFragment()
            // The FragmentManager keeps arguments across recreation, so onCreateView finds "DATA"
            // again after the fragment is restored. SensorInfo is stored as Serializable, as
            // putSerializable requires.
            fragment.arguments = bundle
            return fragment
        }
    }
}
