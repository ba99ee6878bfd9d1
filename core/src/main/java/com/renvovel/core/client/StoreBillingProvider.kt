/*
 * Connects a platform store's purchase launcher to the backend. It fetches the server's product
 * list for the launcher's platform, keeps only the store offers the server also lists and applies
 * the server's day and device-limit values to them. It then sends each bought or pending store
 * token to the server for verification. Every server call that needs a token goes through
 * auth.withAuth. sync sends pending tokens before it reads the subscription.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.BillingChannel
import com.renvovel.core.billing.BillingProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.StoreCatalogResponse
import com.renvovel.core.billing.StoreOffer
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StorePurchaseLauncher
import com.renvovel.core.billing.StorePurchaseToken
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse
import com.renvovel.core.net.FelsApi

class StoreBillingProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val launcher: StorePurchaseLauncher,
) : BillingProvider {
    override val channel: BillingChannel = when (launcher.platform) {
        StorePlatform.GOOGLE_PLAY -> BillingChannel.GOOGLE_PLAY
        StorePlatform.APP_STORE -> BillingChannel.APP_STORE
        StorePlatform.HUAWEI_APPGALLERY -> BillingChannel.HUAWEI_APPGALLERY
    }

    val requiredSource: String = when (launcher.platform) {
        StorePlatform.GOOGLE_PLAY -> "google_play"
        StorePlatform.APP_STORE -> "app_store"
        StorePlatform.HUAWEI_APPGALLERY -> "huawei_appgallery"
    }

    data class Catalog(
        val offers: List<StoreOffer>,
        val reason: String? = null,
    )

    suspend fun catalogWithReason(): Catalog {
        val cat = api.storeProducts(launcher.platform)
        /**
         * A disabled catalog is checked before an empty one, so it wins. The server's reason is
         * used when it gives one.
         */
        if (!cat.enabled) return Catalog(emptyList(), cat.reason ?: "disabled")
        if (cat.products.isEmpty()) return Catalog(emptyList(), cat.reason ?: "no_products")

        val offers = catalogOffers(cat)
        /**
         * This case means the server listed products, but none of the launcher's offers matched
         * their IDs.
         */
        if (offers.isEmpty()) return Catalog(emptyList(), "store_unknown_products")
        return Catalog(offers)
    }

    suspend fun catalog(): List<StoreOffer> = catalogWithReason().offers

    private suspend fun catalogOffers(cat: StoreCatalogResponse): List<StoreOffer> {
        // If product IDs repeat, associateBy keeps the last entry for each.
        val known = cat.products.associateBy { it.productId }
        return launcher.offers(cat.products)
            .filter { known.containsKey(it.productId) }
            .map {
                val p = known.getValue(it.productId)
                // The server's days and deviceLimit replace the launcher's values. All other offer
                // fields stay as the store gave them.
                it.copy(days = p.days, deviceLimit = p.deviceLimit)
            }
    }

    suspend fun purchase(productId: String, oneTime: Boolean = false): StoreVerifyResponse {
        val bought = launcher.purchase(productId, oneTime)
        return when {
            // No tokens from the launcher gives no_purchase, and the server is not called.
            bought.isEmpty() -> StoreVerifyResponse(false, "no_purchase")
            else -> verifyAll(bought)
        }
    }

    suspend fun restore(): StoreVerifyResponse? {
        val pending = launcher.pending()
        // Returns null when nothing is pending, so callers can tell "nothing to restore" apart
        // from a failed verification.
        return pending.takeIf { it.isNotEmpty() }?.let { verifyAll(it) }
    }

    // Prefers the last successful verification, otherwise the first failure.
    private suspend fun verifyAll(items: List<StorePurchaseToken>): StoreVerifyResponse {
        // Tokens are verified one after another. An exception becomes "unavailable" for that token
        // alone, so the rest still run.
        val results = items.map { p ->
            runCatching {
                auth.withAuth { token ->
                    api.storeVerify(
                        token,
                        StoreVerifyRequest(launcher.platform, p.productId, p.token),
                    )
                }
            }.getOrElse {
                StoreVerifyResponse(false, "unavailable")
            }
        }

        // For example, results [fail A, ok B, ok C] give C, and [fail A, fail B] give A.
        return results.lastOrNull { it.ok }
            ?: results.firstOrNull()
            ?: StoreVerifyResponse(false, "unavailable")
    }

    override suspend fun beginPurchase(): PurchaseIntent {
        // Picks the first offer in the order the launcher returned.
        val offer = catalog().firstOrNull() ?: return PurchaseIntent.Unavailable("store_catalog_empty")
        return PurchaseIntent.Play(offer.productId, true)
    }

    override suspend fun sync(): EntitlementSnapshot {
        // The result of restore is not used. The subscription is fetched either way.
        restore()
        return auth.withAuth { token -> api.subscription(token) }
    }
}
