package com.renvovel.core.billing

/**
 * Store SDK boundary.
 */
interface StorePurchaseLauncher {
    val platform: StorePlatform

    /** Builds buyable offers for the given catalog products. */
    suspend fun offers(products: List<StoreProductDto>): List<StoreOffer>

    /**
     * Returns a list, so one call may yield several tokens or none. oneTime defaults to false.
     */
    suspend fun purchase(productId: String, oneTime: Boolean = false): List<StorePurchaseToken>

    /** Purchases still awaiting completion. */
    suspend fun pending(): List<StorePurchaseToken>

    /** Finishes a one-time purchase; does nothing by default. */
    suspend fun finishOneTime(token: StorePurchaseToken) {}
}
