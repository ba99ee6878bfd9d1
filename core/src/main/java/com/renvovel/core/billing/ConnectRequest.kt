/*
 * Serializable request body carrying a country code, a client public key, and a nonce with its
 * signature.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class ConnectRequest(
    val countryCode: String,
    val clientPublicKey: String,
    val popNonce: String,
    val popSignature: String
)
