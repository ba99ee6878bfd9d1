package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * A snapshot of an account's entitlement, persisted locally so the app can
 * decide access without contacting the server.
 *
 * All timestamps are epoch milliseconds.
 */
@Serializable
data class EntitlementSnapshot(
    val status: SubscriptionStatus = SubscriptionStatus.NONE,
    /** Epoch ms the current paid period ends. null = never paid or fully lapsed. */
    val paidUntilEpochMs: Long? = null,
    /** Epoch ms a grace period ends. null = no grace. */
    val graceUntilEpochMs: Long? = null,
    /** Max devices allowed under the current plan. */
    val deviceLimit: Int = 3,
    /** Which store backed this entitlement, e.g. one of [EntitlementSources]. */
    val source: String? = null,
    /** Epoch ms this snapshot was fetched from the server. */
    val fetchedAtEpochMs: Long = 0L
)
