/*
 * Serializable payload whose single field, purpose, defaults to "subscription" when not given.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class QrIntentRequest(
    val purpose: String = "subscription"
)
