package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request that attaches the referrer with the given code. */
@Serializable
data class AttachReferrerRequest(val code: String)
