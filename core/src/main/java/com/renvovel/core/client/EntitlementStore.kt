package com.renvovel.core.client

import com.renvovel.core.billing.EntitlementCache

/** Persistence for the entitlement cache. */
interface EntitlementStore {
    /**
     * Null when nothing is persisted; the gate then uses a default cache.
     */
    fun load(): EntitlementCache?
    fun save(cache: EntitlementCache)
    fun clear()
}
