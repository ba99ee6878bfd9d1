/*
 * Serializable request visible only in this file; payerHint defaults to null when omitted.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable
private data class ClaimReq(val paymentCode: String, val payerHint: String? = null)
