/*
 * Serializable wrapper for one required state string; it has no default, so kotlinx.serialization
 * decoding fails when state is missing.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeleteStatusResponse(val state: String)
