package com.seltaria.dumplingrecipes

import android.util.Log

internal object LogIndexListener : f.a.a.e_2 {
        override fun a(index: Int) {
            // Logs each index at debug level, tagged with HomeActivity's class name.
            Log.d(HomeActivity::class.java.name, index.toString())
        }
    }
