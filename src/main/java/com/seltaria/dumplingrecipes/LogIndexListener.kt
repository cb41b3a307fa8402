/*
 * Writes the index of the clicked rating button to the debug log, tagged with HomeActivity's class
 * name.
 */
package com.seltaria.dumplingrecipes

import android.util.Log

internal object LogIndexListener : hotchemi.android.rate.OnClickButtonListener {
        override fun onClickButton(index: Int) {
            Log.d(HomeActivity::class.java.name, index.toString())
        }
    }
