/*
 * Serializable payload holding a required payment code and an optional payer hint that defaults to
 * null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrClaimRequest(
    val paymentCode: String,
    val payerHint: String? = null
)
