package com.renvovel.core.net

import kotlinx.serialization.Serializable

/**
 * Serialized with the property name devicePubkey as its key, which is required.
 */
@Serializable
private data class ChallengeReq(val devicePubkey: String)
