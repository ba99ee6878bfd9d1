package com.renvovel.core.client

import com.renvovel.core.net.FelsApi

/**
 * Deep logout:
 *  1. best-effort server revocation via [FelsApi.logout];
 *  2. wipe the entitlement cache ([EntitlementStore.clear]);
 *  3. forget the local auth identity ([AuthManager.forgetIdentity]).
 *
 * Best effort: failure in step 1 still wipes local state in steps 2-3.
 */
class LogoutService(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val store: EntitlementStore,
) {

    data class Result(val serverAcknowledged: Boolean)

    suspend fun perform(): Result {
        /**
         * Any failure in withAuth or logout becomes false instead of throwing, so the local wipe
         * below always runs.
         */
        val ack = runCatching {
            auth.withAuth { token -> api.logout(token).ok }
        }.getOrDefault(false)
        /**
         * The wipe runs whether or not the server acknowledged.
         */
        store.clear()
        auth.forgetIdentity()
        return Result(serverAcknowledged = ack)
    }
}
