package com.renvovel.core.client

/** Base64 WireGuard keypair. */
data class WgKeyPair(
    val privateKeyBase64: String,
    val publicKeyBase64: String,
)
