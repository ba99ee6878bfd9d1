/*
 * Serializable result of a store verification: an ok flag plus optional details.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing field takes its default: no reason or expiry, zero days, a device limit
 * of 3 and not acknowledged.
 */
@Serializable
data class StoreVerifyResponse(
    val ok: Boolean,
    val reason: String? = null,
    val days: Int = 0,
    val deviceLimit: Int = 3,
    /** Epoch ms VPN access expires. */
    val paidUntilEpochMs: Long? = null,
    val acknowledged: Boolean = false,
)
