/*
 * Stand-ins for the platform parts that the app hands in to the library: in-memory token and
 * entitlement stores, a device identity on the JDK's Ed25519 and a WireGuard key generator on the
 * JDK's X25519. The app keeps these in its own secure storage and key store.
 */
package com.renvovel.stubs

import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.client.DeviceIdentity
import com.renvovel.core.client.EntitlementStore
import com.renvovel.core.client.TokenStore
import com.renvovel.core.client.WgKeyGen
import com.renvovel.core.client.WgKeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID

class InMemoryTokenStore : TokenStore {
    @Volatile private var token: String? = null
    override fun token(): String? = token
    override fun save(token: String) { this.token = token }
    override fun clear() { token = null }
}

class InMemoryEntitlementStore : EntitlementStore {
    @Volatile private var cache: EntitlementCache? = null
    override fun load(): EntitlementCache? = cache
    override fun save(cache: EntitlementCache) { this.cache = cache }
    override fun clear() { cache = null }
}

/** The public key is published X.509-encoded, in base64; reset makes a new key and device id. */
class JdkDeviceIdentity : DeviceIdentity {
    @Volatile private var keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    @Volatile private var id = UUID.randomUUID().toString()

    override fun deviceId(): String = id
    override fun publicKeyBase64(): String = Base64.getEncoder().encodeToString(keys.public.encoded)
    override fun sign(message: ByteArray): String = Signature.getInstance("Ed25519").run {
        initSign(keys.private)
        update(message)
        Base64.getEncoder().encodeToString(sign())
    }
    override fun reset() {
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        id = UUID.randomUUID().toString()
    }
}

/** Raw 32-byte X25519 keys in base64, as WireGuard writes them. */
class JdkWgKeyGen : WgKeyGen {
    override fun generate(): WgKeyPair {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The JDK's PKCS#8 and X.509 encodings both end with the raw 32-byte key.
        fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        return WgKeyPair(raw(pair.private.encoded), raw(pair.public.encoded))
    }
}
