/*
 * Serializable snapshot plus an offline grace window, which defaults to 48 hours (172,800,000 ms).
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class EntitlementCache(
    val snapshot: EntitlementSnapshot = EntitlementSnapshot(),
    val offlineGraceMs: Long = DEFAULT_OFFLINE_GRACE_MS,
)
