package com.renvovel.core.net

import kotlinx.serialization.Serializable

/**
 * Private to this file. nonce has no default, so decoding a body without it fails.
 */
@Serializable private data class NonceResp(val nonce: String)
