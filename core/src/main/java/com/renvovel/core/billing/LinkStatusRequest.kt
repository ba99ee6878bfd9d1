package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request-Contract fuer den Link-Status. */
@Serializable
data class LinkStatusRequest(val code: String)
