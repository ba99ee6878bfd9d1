/*
 * Supplies the current entitlement snapshot through a single suspending fetch.
 */
package com.renvovel.core.billing

interface EntitlementProvider {
    suspend fun fetch(): EntitlementSnapshot
}
