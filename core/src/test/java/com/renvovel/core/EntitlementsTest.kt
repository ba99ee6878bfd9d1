/*
 * Unit tests of the access rules, run without a backend. They cover Entitlements.decide on a cache
 * built from paid and grace ends, and DefaultEntitlementGate with a lambda provider and a fixed
 * clock. They also check source matching against a required channel and the expiry warning count.
 * Times are small millisecond values or multiples of day.
 */
package com.renvovel.core

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccessState
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.EntitlementSources
import com.renvovel.core.billing.Entitlements
import com.renvovel.core.billing.daysUntilExpiryWarning
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.stubs.InMemoryEntitlementStore
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EntitlementsTest {
    private val day = 86_400_000L

    /**
     * Wraps a snapshot with the given ends in a cache. offlineGraceMs defaults to 500, so offline
     * access lasts until the paid end plus 500.
     */
    private fun cache(paid: Long? = null, grace: Long? = null, offlineGraceMs: Long = 500) =
        EntitlementCache(EntitlementSnapshot(paidUntilEpochMs = paid, graceUntilEpochMs = grace), offlineGraceMs)

    @Test
    fun `decide follows the grace model`() {
        // With neither a paid nor a grace end, access is denied as no_entitlement even online at
        // time 0.
        assertEquals(AccessDecision(AccessState.DENIED, "no_entitlement"), Entitlements.decide(cache(), 0, isOnline = true))
        // The end is inclusive, and the later of paid and grace counts.
        assertEquals(AccessDecision(AccessState.ALLOWED, validUntilEpochMs = 2000),
            Entitlements.decide(cache(paid = 1000, grace = 2000), 2000, isOnline = true))
        // Offline at 1400 with paid 1000: 1400 is within 1000 + 500, so access is OFFLINE_GRACE
        // until 1500.
        assertEquals(AccessDecision(AccessState.OFFLINE_GRACE, "offline_stale_cache", 1500),
            Entitlements.decide(cache(paid = 1000), 1400, isOnline = false))
        // Online, the same expired cache is denied at once, and validUntil still reports the paid
        // end of 1000.
        assertEquals(AccessDecision(AccessState.DENIED, "expired", 1000), Entitlements.decide(cache(paid = 1000), 1400, isOnline = true))
        // Offline at 1501 is past 1000 + 500, so offline grace no longer applies.
        assertEquals(AccessDecision(AccessState.DENIED, "expired", 1000), Entitlements.decide(cache(paid = 1000), 1501, isOnline = false))
    }

    /**
     * Each call builds a new gate over the given store, so two gates sharing one store show what a
     * later session reads from the saved cache.
     */
    private fun gate(store: InMemoryEntitlementStore, fetch: () -> EntitlementSnapshot, requiredSource: String? = null) =
        DefaultEntitlementGate(object : EntitlementProvider {
            override suspend fun fetch() = fetch()
        }, store, { 0L }, offlineGraceMs = day, requiredSource = requiredSource)

    @Test
    fun `a failed fetch falls back to the saved cache decided offline`() = runBlocking<Unit> {
        val store = InMemoryEntitlementStore()
        // A successful fetch stores a snapshot paid until day 10.
        gate(store, { EntitlementSnapshot(paidUntilEpochMs = 10 * day) }).refresh(day)
        val offline = gate(store, { throw IOException("offline") })
        // At 10 days + 1 ms, the failed fetch falls back to offline grace because it is within the
        // one-day grace. At 11 days + 1 ms it is past the grace and denied.
        assertEquals(AccessState.OFFLINE_GRACE, offline.refresh(10 * day + 1).state)
        assertEquals(AccessState.DENIED, offline.refresh(11 * day + 1).state)
        // currentAccess decides the same cache as online.
        assertEquals(AccessState.DENIED, offline.currentAccess(10 * day + 1).state)
        // An empty store with a failing fetch has no cache to fall back on, so the result is
        // no_entitlement.
        assertEquals(AccessDecision(AccessState.DENIED, "no_entitlement"), gate(InMemoryEntitlementStore(), { throw IOException() }).refresh(0))
    }

    @Test
    fun `a snapshot of another channel is denied`() = runBlocking<Unit> {
        val paid = EntitlementSnapshot(paidUntilEpochMs = day, source = EntitlementSources.APP_STORE)
        val play = gate(InMemoryEntitlementStore(), { paid }, EntitlementSources.GOOGLE_PLAY)
        // A snapshot whose source differs from requiredSource is denied as if nothing were paid.
        assertEquals(AccessDecision(AccessState.DENIED, "no_entitlement"), play.refresh(0))
        assertEquals(AccessState.ALLOWED, gate(InMemoryEntitlementStore(), { paid }, EntitlementSources.APP_STORE).refresh(0).state)
        // A snapshot with no source is accepted for any required source.
        assertEquals(AccessState.ALLOWED, gate(InMemoryEntitlementStore(), { paid.copy(source = null) }, EntitlementSources.GOOGLE_PLAY).refresh(0).state)
    }

    @Test
    fun `expiry warning rounds up within five days`() {
        val until = AccessDecision(AccessState.ALLOWED, validUntilEpochMs = 10 * day)
        // 36 hours before the end is 1.5 days, which rounds up to 2.
        assertEquals(2, until.daysUntilExpiryWarning(10 * day - 36 * 3_600_000L))
        assertEquals(5, until.daysUntilExpiryWarning(5 * day))
        // Five days plus 1 ms left is more than five days, so there is no warning.
        assertNull(until.daysUntilExpiryWarning(5 * day - 1))
        // With zero time left there is no warning either.
        assertNull(until.daysUntilExpiryWarning(10 * day))
        // A denied decision never warns.
        assertNull(AccessDecision(AccessState.DENIED).daysUntilExpiryWarning(0))
    }
}
