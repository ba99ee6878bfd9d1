/*
 * Serializable config payload where every field is nullable and defaults to null, so
 * kotlinx.serialization decoding still succeeds when any of them is absent.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigResponse(
    val supportEmail: String? = null,
    val helpUrl: String? = null,
    val termsUrl: String? = null,
    val privacyUrl: String? = null,
    val pricingUrl: String? = null,
    val monthlyPriceRub: Int? = null
)
