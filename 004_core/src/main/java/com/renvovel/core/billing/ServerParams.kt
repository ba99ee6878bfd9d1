package com.renvovel.core.billing

import com.renvovel.core.model.AwgObfuscation
import kotlinx.serialization.Serializable

/**
 * Server connection parameters.
 */
@Serializable
data class ServerParams(
    val serverId: String,
    val countryCode: String,
    val endpoint: String,
    val port: Int,
    val serverPublicKey: String,
    val presharedKey: String? = null,
    val clientAddresses: List<String>,
    val allowedIps: List<String> = listOf("0.0.0.0/0"),
    val dns: List<String> = listOf("1.1.1.1", "8.8.8.8"),
    val mtu: Int = 1340,
    val persistentKeepalive: Int = 25,
    val obfuscation: AwgObfuscation,
    /** Expiry time in epoch milliseconds. */
    val expiresAtEpochMs: Long,
    val forceFullTunnel: Boolean = false
)
