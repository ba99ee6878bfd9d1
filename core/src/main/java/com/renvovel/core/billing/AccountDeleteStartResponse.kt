/*
 * Serializable payload holding a URL and an expiry time in epoch milliseconds.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteStartResponse(
    val url: String,
    val expiresAtEpochMs: Long,
)
