package com.renvovel.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single hop in a server chain.
 *
 * Serialized polymorphically; each concrete hop is tagged with its [SerialName].
 */
@Serializable
sealed interface ServerHop {
    /**
     * Required on every hop; AmneziaWg and Vless take it as a constructor property, so it is
     * serialized as an ordinary field. It is separate from the "awg"/"vless" [SerialName] value,
     * which kotlinx.serialization writes as the class discriminator.
     */
    val tag: String

    /**
     * AmneziaWG hop — obfuscating WireGuard fork.
     */
    @Serializable @SerialName("awg")
    data class AmneziaWg(
        override val tag: String,
        val endpoint: String,
        val port: Int,
        val serverPublicKey: String,
        val clientPrivateKey: String,
        val clientAddresses: List<String>,
        val presharedKey: String? = null,
        val allowedIps: List<String> = listOf("0.0.0.0/0"),
        val persistentKeepalive: Int = 25,
        val mtu: Int = 1340,
        /** `Reserved` key values. */
        val reserved: List<Int>? = null,
        /** AWG obfuscation parameter block. */
        val obfuscation: AwgObfuscation,
    ) : ServerHop

    /**
     * VLESS hop.
     */
    @Serializable @SerialName("vless")
    data class Vless(
        override val tag: String,
        val server: String,
        val port: Int,
        val uuid: String,
        val flow: String? = "xtls-rprx-vision",
        val sni: String? = null,
        val realityPublicKey: String? = null,
        val realityShortId: String? = null,
        val fingerprint: String = "chrome",
    ) : ServerHop
}
