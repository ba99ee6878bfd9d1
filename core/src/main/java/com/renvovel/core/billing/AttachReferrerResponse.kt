package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * ok must be present; an absent reason decodes as null.
 */
@Serializable
data class AttachReferrerResponse(val ok: Boolean, val reason: String? = null)
