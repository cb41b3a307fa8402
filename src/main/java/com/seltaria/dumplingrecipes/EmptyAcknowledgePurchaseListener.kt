/*
 * Receives purchase acknowledgement results and ignores them, so the billing result, failures
 * included, is never examined.
 */
package com.seltaria.dumplingrecipes

internal object EmptyAcknowledgePurchaseListener : com.android.billingclient.api.AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: com.android.billingclient.api.BillingResult) {}
    }
