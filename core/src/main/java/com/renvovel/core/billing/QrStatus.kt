/*
 * Defines the QR payment states reported in status responses.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one changes its wire value.
 */
@Serializable
enum class QrStatus { PENDING_INTENT, PENDING, CONFIRMED, REJECTED, EXPIRED }
