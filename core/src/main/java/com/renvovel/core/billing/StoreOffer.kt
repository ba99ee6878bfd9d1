/*
 * Immutable buyable store product; description defaults to empty, days to zero and deviceLimit to
 * three.
 */
package com.renvovel.core.billing

data class StoreOffer(
    val productId: String,
    val priceLabel: String,
    val title: String,
    val description: String = "",
    val days: Int = 0,
    val deviceLimit: Int = 3,
)
