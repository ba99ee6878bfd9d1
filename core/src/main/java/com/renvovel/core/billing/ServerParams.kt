package com.renvovel.core.billing

import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.ServerHop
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
) {
    /** The AmneziaWG hop of these params, tagged [tag] and keyed with the local [clientPrivateKey]. */
    fun toHop(tag: String, clientPrivateKey: String): ServerHop.AmneziaWg = ServerHop.AmneziaWg(
        tag = tag,
        endpoint = endpoint,
        port = port,
        serverPublicKey = serverPublicKey,
        clientPrivateKey = clientPrivateKey,
        clientAddresses = clientAddresses,
        presharedKey = presharedKey,
        allowedIps = allowedIps,
        persistentKeepalive = persistentKeepalive,
        mtu = mtu,
        obfuscation = obfuscation,
    )
}
