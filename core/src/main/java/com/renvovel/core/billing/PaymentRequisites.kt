package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Реквизиты для оплаты. */
@Serializable
data class PaymentRequisites(
    val qrPayload: String? = null,
    val sbpPhone: String? = null,
    val bankName: String? = null,
    val amountRub: Int = 300,
    val commentTemplate: String = "FELS-{code}",
    val instructionsMd: String? = null,
)
