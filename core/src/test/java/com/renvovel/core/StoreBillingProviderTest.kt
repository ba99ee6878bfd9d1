/*
 * Tests StoreBillingProvider over a wrapped API whose store catalog can be replaced and whose
 * verify answers by token. The token fails throws IOException, ok succeeds with days equal to the
 * product id's length, and any other token is refused with itself as the reason. Launchers come
 * from UnpaidStoreLauncher, with purchase and pending overridden to return fixed tokens.
 */
package com.renvovel.core

import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.StoreCatalogResponse
import com.renvovel.core.billing.StoreOffer
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StoreProductDto
import com.renvovel.core.billing.StorePurchaseLauncher
import com.renvovel.core.billing.StorePurchaseToken
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse
import com.renvovel.core.client.StoreBillingProvider
import com.renvovel.core.net.FelsApi
import com.renvovel.stubs.UnpaidStoreLauncher
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class StoreBillingProviderTest : BackendTest() {
    private fun provider(launcher: StorePurchaseLauncher, catalog: StoreCatalogResponse? = null): StoreBillingProvider {
        val c = client { real ->
            object : FelsApi by real {
                override suspend fun storeProducts(platform: StorePlatform) = catalog ?: real.storeProducts(platform)
                override suspend fun storeVerify(token: String, req: StoreVerifyRequest) = when (req.token) {
                    "fails" -> throw IOException()
                    "ok" -> StoreVerifyResponse(true, days = req.productId.length)
                    else -> StoreVerifyResponse(false, req.token)
                }
            }
        }
        return StoreBillingProvider(c.api, c.auth, launcher)
    }

    @Test
    fun `catalogWithReason tells why there is nothing to buy`() = runBlocking<Unit> {
        val play = UnpaidStoreLauncher(StorePlatform.GOOGLE_PLAY)
        assertEquals("platform_disabled", provider(UnpaidStoreLauncher(StorePlatform.APP_STORE)).catalogWithReason().reason)
        assertEquals("disabled", provider(play, StoreCatalogResponse(enabled = false)).catalogWithReason().reason)
        assertEquals("no_products", provider(play, StoreCatalogResponse(enabled = true)).catalogWithReason().reason)
        val renamed = object : StorePurchaseLauncher by play {
            // The offered id other matches no product in the catalog, so nothing is left to buy.
            override suspend fun offers(products: List<StoreProductDto>) = listOf(StoreOffer("other", "1 RUB", "Other"))
        }
        val unknown = provider(renamed)
        assertEquals(StoreBillingProvider.Catalog(emptyList(), "store_unknown_products"), unknown.catalogWithReason())
        assertEquals(PurchaseIntent.Unavailable("store_catalog_empty"), unknown.beginPurchase())
    }

    private fun bought(vararg tokens: Pair<String, String>) = object : StorePurchaseLauncher by UnpaidStoreLauncher(StorePlatform.GOOGLE_PLAY) {
        override suspend fun purchase(productId: String, oneTime: Boolean) = tokens.map { StorePurchaseToken(it.first, it.second) }
        // pending returns the same tokens as purchase, so restore verifies them too.
        override suspend fun pending() = purchase("", false)
    }

    @Test
    fun `several tokens give the last ok, else the first failure`() = runBlocking<Unit> {
        val mixed = provider(bought("month" to "ok", "x" to "refused", "year" to "ok", "y" to "fails"))
        // month verifies with 5 days and year with 4, so a result of 4 shows that the last ok
        // response is the one returned.
        assertEquals(StoreVerifyResponse(true, days = 4), mixed.purchase("month"))
        val failed = provider(bought("a" to "refused", "b" to "fails"))
        // Neither token succeeds, so the first failure, refused, is returned, and the IOException
        // for b does not replace it.
        assertEquals(StoreVerifyResponse(false, "refused"), failed.restore())
        // A verify that only throws yields the reason unavailable.
        assertEquals(StoreVerifyResponse(false, "unavailable"), provider(bought("b" to "fails")).purchase("b"))
        // With no tokens at all, restore gives null rather than a failure.
        assertNull(provider(bought()).restore())
    }
}
