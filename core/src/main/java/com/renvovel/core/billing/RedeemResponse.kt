/*
 * Serializable redeem result where only ok is required; missing fields take their defaults when
 * decoded.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    val ok: Boolean,
    val reason: String? = null,
    val days: Int = 0,
    val paidUntilEpochMs: Long? = null,
    val applied: Boolean? = null
)
