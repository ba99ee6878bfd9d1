package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Response carrying a recovery code.
 */
@Serializable
data class RecoveryCodeResponse(
    val code: String,
    val reissued: Boolean = false,
)
