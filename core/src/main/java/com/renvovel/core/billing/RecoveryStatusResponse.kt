/*
 * Holds one boolean, hasCode, which kotlinx.serialization encodes and decodes under that property
 * name.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryStatusResponse(val hasCode: Boolean)
