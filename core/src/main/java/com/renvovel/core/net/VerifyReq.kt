/*
 * Holds a device's public key, platform, ID, nonce and signature as one serializable record.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable
data class VerifyReq(
    val devicePubkey: String,
    val platform: String,
    val deviceId: String,
    val nonce: String,
    val signature: String
)
