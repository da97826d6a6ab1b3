package com.zendaza.utang.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vellanor.ble.sdk.core.entity.BgRecord
import com.vellanor.ble.sdk.core.entity.SensorInfo

/**
 * PENDING issue 9: stands in for ReferenceListActivity.kt, which is still on the exclusion list on
 * this branch, with only the companion members WearerEditFragment calls. Delete this file when
 * ReferenceListActivity.kt (companion LAUNCHER) comes into the build.
 */
class ReferenceListActivity : BaseActivity() {
    companion object LAUNCHER {
        fun tryStart(activity: Activity, sensorID: String, latestRecord: BgRecord?): Boolean = false

        fun start(context: Context, bgSensorInfo: SensorInfo) {
            context.startActivity(Intent(context, ReferenceListActivity::class.java).putExtra("DATA", bgSensorInfo))
        }
    }
}
