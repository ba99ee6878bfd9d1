package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Response Contract fuer den Link-Start. */
@Serializable
data class LinkStartResponse(
    val code: String,
    val url: String,
    val expiresAtEpochMs: Long,
)
