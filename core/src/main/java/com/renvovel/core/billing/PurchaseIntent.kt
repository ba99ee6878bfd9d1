package com.renvovel.core.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ways a purchase can proceed. Serialized polymorphically, each subtype identified by its serial name.
 */
@Serializable
sealed interface PurchaseIntent {
    /**
     * The serial names "qr", "play" and "unavailable" identify subtypes on the wire; renaming one
     * breaks decoding existing payloads.
     */
    @Serializable
    @SerialName("qr")
    data class Qr(val intent: QrIntentResponse) : PurchaseIntent

    @Serializable
    @SerialName("play")
    data class Play(val productId: String, val ready: Boolean) : PurchaseIntent

    @Serializable
    @SerialName("unavailable")
    data class Unavailable(val reason: String) : PurchaseIntent
}
