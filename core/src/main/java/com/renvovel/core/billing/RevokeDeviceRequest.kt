package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Request that revokes one device of the account. */
@Serializable
data class RevokeDeviceRequest(val deviceId: String)
