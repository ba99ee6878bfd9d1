/*
 * Serializable reply with a required state; server, retryAfterMs and reason fall back to null when
 * absent from the input.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class ConnectResponse(
    val state: ConnectState,
    val server: ServerParams? = null,
    val retryAfterMs: Long? = null,
    val reason: String? = null
)
