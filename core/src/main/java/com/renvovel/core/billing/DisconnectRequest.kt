/*
 * Serializable request model that holds a single country code.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectRequest(val countryCode: String)
