package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Ответ со статусом QR-оплаты. */
@Serializable
data class QrStatusResponse(
    val paymentCode: String,
    val status: QrStatus,
    /**
     * Опциональная причина отклонения. Null, если причина не передана.
     */
    val rejectReason: String? = null,
)
