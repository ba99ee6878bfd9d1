package com.renvovel.core.client

/**
 * Generator of the client's WireGuard keypair.
 */
interface WgKeyGen {
    /**
     * Both keys come back Base64-encoded, as WgKeyPair holds them.
     */
    fun generate(): WgKeyPair
}
