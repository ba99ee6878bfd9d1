package com.renvovel.core.billing

const val DEFAULT_OFFLINE_GRACE_MS = 2 * 24 * 60 * 60 * 1000L // 48h

// Expiry warning: with ≤ 5 days left, the user is told "N days left".
const val EXPIRY_WARNING_DAYS = 5
const val EXPIRY_WARNING_MS = EXPIRY_WARNING_DAYS * 24L * 60 * 60 * 1000

/** Whether the payment channel matches. A missing required or snapshot channel counts as a match. */
fun EntitlementSnapshot.matchesChannel(requiredSource: String?): Boolean =
    requiredSource == null || source == null || source == requiredSource

/**
 * Offline grace also counts as allowed.
 */
val AccessDecision.allowed: Boolean
    get() = state == AccessState.ALLOWED || state == AccessState.OFFLINE_GRACE

/** Days left until expiry, rounded up, inside the warning window (≤ 5 days); otherwise null. */
fun AccessDecision.daysUntilExpiryWarning(nowEpochMs: Long): Int? {
    val until = validUntilEpochMs ?: return null
    val left = until - nowEpochMs
    // Already expired (left ≤ 0) gives null, and exactly 5 days left gives 5.
    if (left > 0L && left <= EXPIRY_WARNING_MS) {
        val day = 24L * 60 * 60 * 1000
        // Rounds up, so 36h left gives (36h + 24h − 1ms) / 24h = 2 days.
        return ((left + day - 1L) / day).toInt()
    }
    return null
}
