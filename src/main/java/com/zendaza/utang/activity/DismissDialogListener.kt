/*
 * Click listener that dismisses the dialog it was built with, on every click.
 */
package com.zendaza.utang.activity

import android.app.Dialog
import android.view.View

internal class DismissDialogListener (private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }

}
