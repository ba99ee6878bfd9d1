/*
 * Billing source tied to one channel that starts purchases and syncs entitlement snapshots.
 */
package com.renvovel.core.billing

interface BillingProvider {
    val channel: BillingChannel

    suspend fun beginPurchase(): PurchaseIntent
    suspend fun sync(): EntitlementSnapshot
}
