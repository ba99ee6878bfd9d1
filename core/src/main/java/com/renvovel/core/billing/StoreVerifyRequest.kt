/*
 * Serializable data holding a store platform, product id and purchase token.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class StoreVerifyRequest(
    val platform: StorePlatform,
    val productId: String,
    val token: String,
)
