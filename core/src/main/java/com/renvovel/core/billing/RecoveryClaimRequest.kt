package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Request that claims a recovery code.
 */
@Serializable
data class RecoveryClaimRequest(
    val code: String,
)
