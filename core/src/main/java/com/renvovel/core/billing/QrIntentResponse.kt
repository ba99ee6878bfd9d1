package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Ответ на создание QR-интента оплаты.
 */
@Serializable
data class QrIntentResponse(
    val paymentCode: String,
    val amountRub: Int,
    val requisites: PaymentRequisites,
    /** Unix-epoch ms, до которого интент валиден. */
    val expiresAtEpochMs: Long,
)
