package com.renvovel.core

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccessState
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.connectReasonRu
import com.renvovel.core.client.ConnectService.Result
import com.renvovel.core.net.FelsApi
import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ConnectServiceTest : BackendTest() {
    /**
     * With Long.MAX_VALUE as validUntil, this decision is allowed locally at any time, so any
     * refusal seen must come from the server.
     */
    private val allowed = AccessDecision(AccessState.ALLOWED, validUntilEpochMs = Long.MAX_VALUE)

    @Test
    fun `a local refusal sends nothing`() = runBlocking<Unit> {
        val c = client()
        // The local reason is passed through as is; a decision with no reason is reported as
        // no_entitlement.
        assertEquals(Result.Denied("expired"), c.connector().connect("de", "DE", AccessDecision(AccessState.DENIED, "expired")))
        assertEquals(Result.Denied("no_entitlement"), c.connector().connect("de", "DE", AccessDecision(AccessState.DENIED)))
        // No stored token shows that the connector never signed in, so nothing was sent to the
        // backend.
        assertNull(c.tokens.token())
    }

    @Test
    fun `the server's refusal is shown in Russian`() = runBlocking<Unit> {
        val c = client()
        // Allowed locally, but nothing is paid on the server.
        assertEquals(Result.Denied("no_entitlement"), c.connector().connect("de", "DE", allowed))
        payForDays(1)
        // With one paid day, connecting to fi is still refused, and only the Russian text for that
        // reason is checked.
        val denied = c.connector().connect("fi", "FI", allowed) as Result.Denied
        assertEquals("страна временно недоступна", connectReasonRu(denied.reason))
    }

    @Test
    fun `polling that never becomes READY ends in provision_timeout`() = runBlocking<Unit> {
        payForDays(1)
        val c = client { real ->
            object : FelsApi by real {
                // Every poll answers PENDING, so only the 50 ms timeout below can end the loop.
                override suspend fun connectStatus(token: String, countryCode: String) = ConnectResponse(ConnectState.PENDING, retryAfterMs = 0)
            }
        }
        assertEquals(Result.Failed("provision_timeout"), c.connector(pollTimeoutMs = 50).connect("de", "DE", allowed))
    }

    @Test
    fun `polling gives up after the fourth network error in a row, and READY needs server params`() = runBlocking<Unit> {
        payForDays(1)
        var failures = 0
        val c = client { real ->
            object : FelsApi by real {
                override suspend fun connectStatus(token: String, countryCode: String): ConnectResponse {
                    // failures is shared by both connect calls. The first call fails on attempts 1
                    // to 4, and its result carries the fourth error's message. The second call
                    // gets READY at once, but that reply holds no server params.
                    if (++failures <= 4) throw IOException("down $failures")
                    return ConnectResponse(ConnectState.READY)
                }
            }
        }
        assertEquals(Result.Failed("down 4"), c.connector().connect("de", "DE", allowed))
        assertEquals(Result.Failed("no_server_params"), c.connector().connect("de", "DE", allowed))
    }
}
