/*
 * Turns an allowed access decision, server parameters and the client key into a single-hop
 * AmneziaWG profile.
 */
package com.renvovel.core.billing

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop

/**
 * Собирает connectable [Profile] ТОЛЬКО из валидного доступа. Нет доступа → `null`.
 */
object DefaultProfileAssembler : ProfileAssembler {
    override fun assemble(
        access: AccessDecision,
        server: ServerParams,
        clientPrivateKey: String,
        name: String,
    ): Profile? {
        if (!access.allowed) return null
        // The hop tag comes from the country code; for example, countryCode "de" gives "awg-de".
        val hop: ServerHop.AmneziaWg = server.toHop("awg-${server.countryCode}", clientPrivateKey)
        // The profile id reuses the server id.
        return Profile(
            id = server.serverId,
            name = name,
            hops = listOf(hop),
            dns = server.dns,
            forceFullTunnel = server.forceFullTunnel,
        )
    }
}
