package com.renvovel.core.billing

/**
 * Offline enforcement. Pure: given the cache and "now", return the access state.
 *
 * Grace model:
 *  - effectiveUntil = max(paidUntil, graceUntil)
 *  - nothing set                                    -> DENIED
 *  - within effectiveUntil                          -> ALLOWED
 *  - past effectiveUntil, last refresh failed and
 *    still within offlineGrace of effectiveUntil    -> OFFLINE_GRACE
 *  - otherwise                                      -> DENIED
 */
object Entitlements {

    fun decide(
        cache: EntitlementCache,
        nowEpochMs: Long,
        isOnline: Boolean,
    ): AccessDecision {
        val snap = cache.snapshot
        // Null counts as 0, so maxOf picks whichever end is set; both null gives 0 and denies.
        val paidUntil = snap.paidUntilEpochMs ?: 0L
        val graceUntil = snap.graceUntilEpochMs ?: 0L
        val effectiveUntil = maxOf(paidUntil, graceUntil)

        // No entitlement at all.
        if (effectiveUntil <= 0L) {
            return AccessDecision(AccessState.DENIED, reason = "no_entitlement")
        }

        // Currently within the (possibly graced) paid period.
        if (nowEpochMs <= effectiveUntil) {
            // Bound is inclusive: now equal to effectiveUntil still allows access.
            return AccessDecision(AccessState.ALLOWED, validUntilEpochMs = effectiveUntil)
        }

        // Past expiry but the last refresh failed: keep working for offlineGraceMs
        // past expiry while the cache may simply be stale.
        if (!isOnline && nowEpochMs <= effectiveUntil + cache.offlineGraceMs) {
            // Example: effectiveUntil 1000, offlineGraceMs 500, failed refresh: now 1400 gives
            // OFFLINE_GRACE valid until 1500; now 1600 falls through to expired.
            return AccessDecision(
                AccessState.OFFLINE_GRACE,
                reason = "offline_stale_cache",
                validUntilEpochMs = effectiveUntil + cache.offlineGraceMs,
            )
        }

        return AccessDecision(AccessState.DENIED, reason = "expired", validUntilEpochMs = effectiveUntil)
    }
}
