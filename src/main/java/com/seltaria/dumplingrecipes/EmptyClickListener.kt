/*
 * A click listener whose click handler does nothing.
 */
package com.seltaria.dumplingrecipes

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
