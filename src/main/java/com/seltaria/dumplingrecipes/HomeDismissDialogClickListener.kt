/*
 * Closes the dialog passed to the constructor whenever the view this listener is attached to is
 * clicked.
 */
package com.seltaria.dumplingrecipes

import android.app.Dialog
import android.view.View

internal class HomeDismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
}
