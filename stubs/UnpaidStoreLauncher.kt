/*
 * Stand-in for an app store's purchase SDK (the StorePurchaseLauncher the app hands in): it turns
 * catalog products into offers, and never completes a purchase, so purchase and pending return
 * no tokens.
 */
package com.renvovel.stubs

import com.renvovel.core.billing.StoreOffer
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StoreProductDto
import com.renvovel.core.billing.StorePurchaseLauncher
import com.renvovel.core.billing.StorePurchaseToken

class UnpaidStoreLauncher(override val platform: StorePlatform) : StorePurchaseLauncher {
    override suspend fun offers(products: List<StoreProductDto>): List<StoreOffer> =
        products.map { StoreOffer(it.productId, priceLabel = "${it.days} days", title = it.title) }

    override suspend fun purchase(productId: String, oneTime: Boolean): List<StorePurchaseToken> = emptyList()

    override suspend fun pending(): List<StorePurchaseToken> = emptyList()
}
