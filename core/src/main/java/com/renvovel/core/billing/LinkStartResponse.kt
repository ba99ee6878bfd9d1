package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Response contract for the link start. */
@Serializable
data class LinkStartResponse(
    val code: String,
    val url: String,
    val expiresAtEpochMs: Long,
)
