package com.renvovel.core.client

import com.renvovel.core.billing.EntitlementProvider
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.net.FelsApi

/**
 * [EntitlementProvider] backed by the FELS REST API subscription call.
 */
class RestEntitlementProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
) : EntitlementProvider {

    /**
     * Exceptions from withAuth or the API propagate; the gate's refresh catches them and falls
     * back to its cache.
     */
    override suspend fun fetch(): EntitlementSnapshot =
        auth.withAuth { token -> api.subscription(token) }
}
