/*
 * Serializable response holding device entries, an integer limit and optional email.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Email falls back to null when absent from decoded input.
 */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceKeyDto>,
    val limit: Int,
    val email: String? = null
)
