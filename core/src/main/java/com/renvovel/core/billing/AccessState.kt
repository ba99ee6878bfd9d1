/*
 * Serializable enum with three access outcomes: allowed, offline grace, or denied.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class AccessState {
    ALLOWED,
    OFFLINE_GRACE,
    DENIED,
}
