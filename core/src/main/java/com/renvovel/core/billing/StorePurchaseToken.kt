/*
 * Pairs a product id with the purchase token that the store launcher's purchase and pending calls
 * return.
 */
package com.renvovel.core.billing

data class StorePurchaseToken(
    val productId: String,
    val token: String,
)
