/*
 * Serializable link status: state is required, while token, email and reason default to null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class LinkStatusResponse(
    val state: String,
    val token: String? = null,
    val email: String? = null,
    val reason: String? = null,
)
