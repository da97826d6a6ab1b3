/*
 * Fills one TextView in an MPAndroidChart marker from the Entry under the highlight. The entry's
 * data is read as an android.os.Message. Its what field picks the layout. Its obj carries a
 * BgRecord, a list of UserRecord, or a value shown next to the time label. A missing message or
 * what 1 clears and hides the text. For a list, each record's behavior JSON is parsed and
 * formatted by its type code into one multi-line string. The base refreshContent runs last so the
 * marker can size itself to the new text.
 */
package com.zendaza.utang.view

import android.content.Context
import android.content.res.Resources
import android.os.Message
import android.view.View
import android.widget.TextView
import com.telrezo.ble.data.storage.DateFormats
import com.vellanor.ble.sdk.core.entity.BgRecord
import com.vellanor.ble.sdk.core.entity.UserRecord
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.zendaza.utang.AppContext
import com.zendaza.xuetang.R
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class RecordMarkerView(private val mContext: Context, layoutResource: Int) : MarkerView(mContext, layoutResource) {

    private val resources: Resources = mContext.resources
    private val contentText: TextView = findViewById(R.id.tvContent)

    /**
     * Shifts the marker left by half its width and up by its full height, so it sits centered
     * above the touched point; a 200 by 80 view gets the offset (-100, -80).
     */
    override fun getOffset(): MPPointF {
        return MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Loaded on every refresh, though only the type 14 branch reads it.
        val foodArray: Array<String> = mContext.resources.getStringArray(R.array.food_type)

        // The entry is dereferenced with !!, so refreshContent expects a non-null Entry; an entry
        // with no data clears and hides the text.
        if (e!!.data == null) {
            contentText.text = ""
            contentText.visibility = View.GONE
        } else {
            val msg = e.data as Message?
            if (msg != null) {
                if (msg.what == 2) {
                    // Shows the label, a colon and the record's reference value.
                    val record = msg.obj as BgRecord
                    contentText.text = resources.getString(R.string.the_reference_refers_to_blood) + ":" + record.reference
                    contentText.visibility = View.VISIBLE
                } else if (msg.what == 1) {
                    contentText.text = ""
                    contentText.visibility = View.GONE
                } else if (msg.what == 3) {
                    try {
                        val lists = msg.obj as ArrayList<UserRecord>
                        // An empty list returns here before super.refreshContent, leaving the
                        // view's text and visibility as they were.
                        if (lists.isEmpty()) {
                            return
                        }
                        contentText.visibility = View.VISIBLE
                        var dataX = ""
                        for (i in lists.indices) {
                            val record = lists[i]
                            // Each record's block starts with its timestamp, which goes straight
                            // into Date and so is taken as milliseconds.
                            dataX += this.resources.getString(R.string.app_time) +"："+ DateFormats.timeFormat.format(Date(record.timestamp)) + "\n"
                            val behavior = record.behavior
                            // behavior must be a JSON object string; if parsing fails, control
                            // jumps to the catch below and the text built so far is never set on
                            // the view.
                            val objectBehavior = JSONObject(behavior)
                            when (record.type) {
                                14 -> {
                                    // Out-of-range food types fall back to the first entry
                                    var foodIndex = objectBehavior.optInt("record_data_type") - 1
                                    if (foodIndex < 0 || foodIndex >= foodArray.size) {
                                        foodIndex = 0
                                    }
                                    dataX += resources.getString(R.string.food_type) + ":"
                                    dataX += foodArray[foodIndex] + "\n"
                                    // The unit follows the one-based code: record_data_type 7
                                    // gives foodIndex 6, and 6 + 1 == 7 selects "mL"; any other
                                    // code gives "g".
                                    dataX += resources.getString(R.string.摄入量)+":"+objectBehavior.optString("data_value")+(if (foodIndex + 1 == 7) "mL" else "g")+"\n"
                                    dataX += mContext.getString(R.string.note)+":"+objectBehavior.optString("data_note")

                                }
                                12 -> {
                                    dataX += resources.getString(R.string.window_behavior_add_text3) + ":"
                                    dataX += objectBehavior.optString("name") + "\n"
                                    dataX += resources.getString(R.string.dose) + ":" + objectBehavior.optString("value") + " mg"
                                    // The note line is added only when the note still has text
                                    // after spaces and control characters are trimmed; the text
                                    // shown is the untrimmed value.
                                    val note1 = objectBehavior.optString("note", "").trim { it <= ' ' }
                                    if(note1.isNotEmpty())
                                        dataX += "\n"+resources.getString(R.string.note) + ":"+objectBehavior.optString("note")
                                }
                                13 -> {
                                    dataX += resources.getString(R.string.window_behavior_add_text5) + ":"
                                    dataX += objectBehavior.optString("name") + "\n"
                                    dataX += resources.getString(R.string.dose) + ":" + objectBehavior.optString("value") + " u"
                                }
                                15 -> {
                                    val qualityBehavior = objectBehavior.optInt("value")
                                    dataX += resources.getString(R.string.record_sleep_text) + ":"
                                    // Values other than 0, 1 or 2 leave only the label and colon.
                                    when (qualityBehavior) {
                                        0 -> {
                                            dataX += resources.getString(R.string.record_sleep_ideal)
                                        }
                                        1 -> {
                                            dataX += resources.getString(R.string.record_sleep_poor)
                                        }
                                        2 -> {
                                            dataX += resources.getString(R.string.record_sleep_terrible)
                                        }
                                    }
                                    val getUpTime = resources.getString(R.string.record_sleep_text3)+":"+DateFormats.timeFormat
                                            .format(Date(objectBehavior.optLong("end_time") * 1000L))
                                    dataX += "\n$getUpTime"
                                    dataX += mContext.getString(R.string.up_times1) + objectBehavior.optInt("getup_times") + mContext.getString(R.string.ci)
                                }
                                16 -> {
                                    dataX += mContext.getString(R.string.movement_type1)
                                    // The key depends on AppContext.isChinese(): "name" when it
                                    // returns true, "eName" otherwise; this relies on the
                                    // application context being an AppContext.
                                    dataX += if ((mContext.applicationContext as AppContext).isChinese()) {
                                        objectBehavior.optString("name")
                                    } else {
                                        objectBehavior.optString("eName")
                                    }
                                    dataX += "\n"
                                    dataX += mContext.getString(R.string.exercise_long1) + objectBehavior.optInt("record_time_long") + mContext.getString(R.string.minute)
                                }
                                17 -> {
                                    // Three labels, each followed by value_gao, value_di and
                                    // value_xinlv in turn; the first two values carry mmHg and the
                                    // third takes its unit from a string resource.
                                    dataX += (
                                            String.format(
                                                Locale.getDefault(), "%s %s mmHg\n%s %s mmHg\n%s %s %s",
                                                resources.getString(R.string.details_2_text8), objectBehavior.optString("value_gao"),
                                                resources.getString(R.string.details_2_text9), objectBehavior.optString("value_di"),
                                                resources.getString(R.string.details_2_text10), objectBehavior.optString("value_xinlv"),
                                                resources.getString(R.string.activity_record_bloodpressure_text5)
                                            ))
                                }
                                18 -> {
                                    dataX += (
                                            String.format(
                                                Locale.getDefault(),
                                                mContext.getString(R.string.special_event), objectBehavior.optString("value")
                                            ))
                                }
                            }
                            // Separates one record's block from the next, so the finished text
                            // ends with a newline.
                            dataX += "\n"
                        }
                        contentText.text = dataX
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }

                } else if (msg.what == 4) {
                    // e.y is printed with two decimals in the default locale, so 5.678 shows as
                    // 5.68.
                    contentText.text = mContext.getString(R.string.time1) + ":" + msg.obj + context.getString(R.string.it_refers_to_the_blood) + String.format("%1.2f", e.y)
                    contentText.visibility = View.VISIBLE
                }
            } else {
                contentText.text = ""
                contentText.visibility = View.GONE
            }
        }

        // Runs after the text is set so that MarkerView measures and lays out the view for the new
        // content.
        super.refreshContent(e, highlight)
    }

    companion object {
        private const val TAG = "MyMarkerView2"
    }
}
