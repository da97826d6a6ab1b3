/*
 * Any key event it receives dismisses the dialog and cancels the OkHttp call; returning false
 * leaves the event unconsumed.
 */
package com.zendaza.utang.activity

import android.content.DialogInterface
import android.view.KeyEvent
import okhttp3.Call

// 按键时关闭对话框并取消请求
internal class CancelKeyListener (private val task: Call) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        dialog.dismiss()
        task.cancel()
        return false
    }

}
