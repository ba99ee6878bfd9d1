/*
 * Serializable holder pairing an auth token with its user and device ids.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable
data class AuthToken(val token: String, val userId: String, val deviceId: String)
