/*
 * Serializable logout result: a required ok flag, with reason defaulting to null.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(val ok: Boolean, val reason: String? = null)
