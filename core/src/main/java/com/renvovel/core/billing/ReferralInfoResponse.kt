/*
 * Serializable referral summary; its three fields lack defaults, so decoding needs each one.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInfoResponse(
    val code: String,
    val invitedCount: Int,
    val bonusDaysTotal: Int
)
