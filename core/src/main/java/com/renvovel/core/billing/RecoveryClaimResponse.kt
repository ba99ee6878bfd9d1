/*
 * Serializable reply to a recovery-code claim: success flag, optional reason, optional token.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Reason and token default to null, so decoded JSON may omit them.
 */
@Serializable
data class RecoveryClaimResponse(
    val ok: Boolean,
    val reason: String? = null,
    val token: String? = null,
)
