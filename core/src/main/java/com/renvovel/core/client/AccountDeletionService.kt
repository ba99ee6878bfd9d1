/*
 * Drives server-side account deletion through authenticated API calls; once polling reports
 * "done", it clears local entitlements and forgets the stored identity.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.net.FelsApi

class AccountDeletionService(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val store: EntitlementStore,
) {
    suspend fun start(): AccountDeleteStartResponse =
        auth.withAuth { api.accountDeleteStart(it) }

    /** Returns the backend deletion state; wipes local data once it is "done". */
    suspend fun poll(): String {
        val state = auth.withAuth { api.accountDeleteStatus(it) }.state
        if (state == "done") {
            wipeLocal()
        }
        return state
    }

    /**
     * Public, so callers can also wipe without polling; entitlements are cleared before the
     * identity is forgotten.
     */
    suspend fun wipeLocal() {
        store.clear()
        auth.forgetIdentity()
    }
}
