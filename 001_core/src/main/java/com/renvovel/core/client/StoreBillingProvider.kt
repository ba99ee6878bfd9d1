package com.renvovel.core.client

import com.renvovel.core.billing.BillingChannel
import com.renvovel.core.billing.BillingProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.StoreOffer
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StorePurchaseLauncher
import com.renvovel.core.billing.StorePurchaseToken
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse
import com.renvovel.core.net.FelsApi

/**
 * Торговый [BillingProvider]: переиспользуется под Google Play / App Store /
 * HMS AppGallery и различается только [StorePurchaseLauncher].
 *
 * SOLID:
 *  - SRP: ядро МАГАЗИНА (каталог → покупка → verify/restore). Работа с
 *    платформой — у [launcher].
 *  - OCP: другой канал = другой [StorePurchaseLauncher], этот класс не
 *    меняется.
 *  - DIP: зависит от [FelsApi] (сеть за инверсией) и [StorePurchaseLauncher].
 *  - [verifyAll] гоняет ВСЕ покупки через verify и возвращает последний
 *    `ok` либо первую неудачу.
 */
class StoreBillingProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val launcher: StorePurchaseLauncher,
) : BillingProvider {

    /**
     * This when has no else, so a new StorePlatform needs a mapping here and below.
     */
    override val channel: BillingChannel = when (launcher.platform) {
        StorePlatform.GOOGLE_PLAY -> BillingChannel.GOOGLE_PLAY
        StorePlatform.APP_STORE -> BillingChannel.APP_STORE
        StorePlatform.HUAWEI_APPGALLERY -> BillingChannel.HUAWEI_APPGALLERY
    }

    /** Канал маркета, с которым работает этот (платформенный) биллинг шов. */
    val requiredSource: String = when (launcher.platform) {
        StorePlatform.GOOGLE_PLAY -> "google_play"
        StorePlatform.APP_STORE -> "app_store"
        StorePlatform.HUAWEI_APPGALLERY -> "huawei_appgallery"
    }

    /**
     * Каталог для показа: предложения маркета фильтруются по серверному
     * каталогу и дополняются сроком и лимитом устройств из него.
     * Выключенный или пустой серверный каталог ⇒ пустой показ.
     */
    suspend fun catalog(): List<StoreOffer> {
        val cat = api.storeProducts(launcher.platform)
        if (!cat.enabled || cat.products.isEmpty()) return emptyList()
        val known = cat.products.associateBy { it.productId }
        // Store offers whose productId is absent from the server catalog are dropped. The order
        // follows the launcher.
        return launcher.offers(cat.products)
            .filter { known.containsKey(it.productId) }
            .map { offer ->
                val p = known.getValue(offer.productId)
                // Days and device limit come from the server catalog, not from the store offer.
                offer.copy(days = p.days, deviceLimit = p.deviceLimit)
            }
    }

    /**
     * Полный цикл покупки одного продукта: маркет → verify. Отмена
     * пользователем — `reason="canceled"` без обращения к серверу.
     */
    suspend fun purchase(productId: String, oneTime: Boolean = false): StoreVerifyResponse {
        val bought = launcher.purchase(productId, oneTime)
        // An empty result from the launcher is treated as user cancellation.
        if (bought.isEmpty()) {
            return StoreVerifyResponse(ok = false, reason = "canceled")
        }
        return verifyAll(bought)
    }

    /**
     * Восстановление: null — в маркете нечего восстанавливать. Ожидающие
     * покупки проходят тот же путь verify.
     */
    suspend fun restore(): StoreVerifyResponse? {
        val pending = launcher.pending()
        return pending.takeIf { it.isNotEmpty() }?.let { verifyAll(it) }
    }

    private suspend fun verifyAll(items: List<StorePurchaseToken>): StoreVerifyResponse {
        var lastOk: StoreVerifyResponse? = null
        var firstFail: StoreVerifyResponse? = null
        for (p in items) {
            // A thrown error from one verify (network, auth) becomes "unavailable", and the loop
            // still verifies the remaining tokens.
            val res = runCatching {
                auth.withAuth { token ->
                    api.storeVerify(
                        token,
                        StoreVerifyRequest(
                            source = launcher.platform,
                            productId = p.productId,
                            purchaseToken = p.token,
                        ),
                    )
                }
            }.getOrElse {
                StoreVerifyResponse(ok = false, reason = "unavailable")
            }
            // A later ok overrides any failure, and only the first failure is kept. Failed, ok,
            // failed yields the ok; failed A, failed B yields A.
            if (res.ok) lastOk = res else if (firstFail == null) firstFail = res
        }
        // Reached only with an empty list. purchase and restore never pass one.
        return lastOk ?: firstFail
            ?: StoreVerifyResponse(ok = false, reason = "unavailable")
    }

    override suspend fun beginPurchase(): PurchaseIntent {
        // The first shown offer is taken. An empty or disabled server catalog gives Unavailable.
        val offer = catalog().firstOrNull()
            ?: return PurchaseIntent.Unavailable("store_catalog_empty")
        return PurchaseIntent.Play(offer.productId, true)
    }

    override suspend fun sync(): EntitlementSnapshot {
        // The restore result is ignored. It runs first so pending purchases are verified before
        // the server subscription is read.
        restore()
        return auth.withAuth { api.subscription(it) }
    }
}
