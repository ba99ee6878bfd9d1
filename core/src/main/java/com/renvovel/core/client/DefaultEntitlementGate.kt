/*
 * Decides whether the user currently has access, either from the persisted entitlement cache or
 * after a fresh provider fetch. Both paths build a cache, pass it to Entitlements.decide and then
 * through segregate, which replaces the result with DENIED when the snapshot does not match
 * requiredSource. A successful refresh saves its cache, so later currentAccess calls read it.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccessState
import com.renvovel.core.billing.DEFAULT_OFFLINE_GRACE_MS
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.billing.EntitlementGate
import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.Entitlements
import com.renvovel.core.billing.matchesChannel

/**
 * Universal [EntitlementGate]: a [EntitlementProvider] fetch with a persisted
 * cache and offline grace, plus the active-channel segregation rule.
 */
class DefaultEntitlementGate(
    private val provider: EntitlementProvider,
    private val store: EntitlementStore,
    private val clock: Clock,
    private val offlineGraceMs: Long = DEFAULT_OFFLINE_GRACE_MS,
    private val requiredSource: String? = null,
) : EntitlementGate {

    override fun currentAccess(nowEpochMs: Long): AccessDecision {
        // With nothing stored, a cache built with only the configured grace period is decided
        // instead.
        val cache = store.load() ?: EntitlementCache(offlineGraceMs = offlineGraceMs)
        return segregate(cache, Entitlements.decide(cache, nowEpochMs, isOnline = true))
    }

    override suspend fun refresh(nowEpochMs: Long): AccessDecision {
        return try {
            // The snapshot is stamped with the caller's nowEpochMs, so the saved cache records
            // when this fetch succeeded.
            val snapshot = provider.fetch().copy(fetchedAtEpochMs = nowEpochMs)
            val cache = EntitlementCache(snapshot, offlineGraceMs)
            store.save(cache)
            segregate(cache, Entitlements.decide(cache, nowEpochMs, isOnline = true))
        } catch (e: Exception) {
            // Fetch failed: fall back to the persisted cache, decided as offline.
            val cache = store.load() ?: EntitlementCache(offlineGraceMs = offlineGraceMs)
            // Any exception lands here, including one thrown by store.save, and the stored cache
            // is then decided with isOnline = false.
            segregate(cache, Entitlements.decide(cache, nowEpochMs, isOnline = false))
        }
    }

    private fun segregate(cache: EntitlementCache, decision: AccessDecision): AccessDecision =
        if (cache.snapshot.matchesChannel(requiredSource)) decision
        else AccessDecision(AccessState.DENIED, reason = "no_entitlement")
}
