/*
 * Carries tunnel settings as an immutable, serializable value with a default for every field.
 */
package com.renvovel.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes its default here; only ipv6 accepts null.
 */
@Serializable
data class TunnelOptions(
    val mtu: Int = 1280,
    val stack: String = "gvisor",
    val ipv4: String = "172.19.0.1/30",
    val ipv6: String? = "fdfe:dcba:9876::1/126",
    val autoRoute: Boolean = true,
    val strictRoute: Boolean = true,
    val autoDetectInterface: Boolean = true,
    val reconnectOnNetworkChange: Boolean = true
)
