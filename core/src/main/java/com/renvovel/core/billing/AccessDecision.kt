/*
 * Serializable access verdict: a state, plus an optional reason and an expiry in epoch
 * milliseconds.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AccessDecision(
    val state: AccessState,
    val reason: String? = null,
    val validUntilEpochMs: Long? = null,
)
