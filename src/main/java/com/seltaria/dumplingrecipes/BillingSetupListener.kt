package com.seltaria.dumplingrecipes

internal object BillingSetupListener : com.android.billingclient.api.b_2 {
        /**
         * The billingResult is ignored; nothing happens whatever it reports.
         */
        override fun a(billingResult: com.android.billingclient.api.g_2) {}
    }
