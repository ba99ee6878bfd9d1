package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request contract for the link status. */
@Serializable
data class LinkStatusRequest(val code: String)
