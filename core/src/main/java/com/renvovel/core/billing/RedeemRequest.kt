/*
 * Wraps a single code string, which kotlinx.serialization encodes under the property name code.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(val code: String)
