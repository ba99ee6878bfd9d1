package com.renvovel.core.client

/**
 * Device identity + request signing.
 */
interface DeviceIdentity {
    /** Stable device id presented to the server. */
    fun deviceId(): String

    /** Base64 public key of the device. */
    fun publicKeyBase64(): String

    /** Base64 signature over [message] by the device private key. */
    fun sign(message: ByteArray): String

    /** Wipe the device keypair (logout). */
    fun reset()
}
