package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Device entry listed in a [DevicesResponse]. */
@Serializable
data class DeviceKeyDto(
    val deviceId: String,
    val platform: String,
    val addedAt: String,
    val lastSeenAt: String? = null,
    val isPrimary: Boolean = false,
    val isCurrent: Boolean = false
)
