/*
 * Serializable response model that carries a single boolean ok flag.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class DisconnectResponse(val ok: Boolean)
