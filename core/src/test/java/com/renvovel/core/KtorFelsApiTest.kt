/*
 * Checks how the API client handles HTTP error replies. An error status with a plain-text body
 * becomes a FelsApiException that carries the status and the body text. Connect and connect status
 * instead decode a ConnectResponse even when it arrives with an error status.
 */
package com.renvovel.core

import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.FelsApiException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class KtorFelsApiTest : BackendTest() {
    @Test
    fun `an error status throws with its status and body`() = runBlocking<Unit> {
        val c = client()
        // StubBackend's codes are a prefix plus six digits from 100000 to 999999, so PAY-0 never
        // matches an issued intent.
        val e = assertFailsWith<FelsApiException> { c.api.qrStatus(c.auth.ensureToken(), "PAY-0") }
        assertEquals(404, e.status)
        assertEquals("unknown payment code", e.bodyText)
    }

    @Test
    fun `connect and its status decode a typed body that comes with an error status`() = runBlocking<Unit> {
        val c = client()
        val token = c.auth.ensureToken()
        val nonce = c.api.connectChallenge(token)
        val wgKey = "rqLrUI98OdJyFhJ3lA5rchB0DvzwYqftPCUb3HIMVGk="
        val sig = c.identity.sign(AuthProtocol.connectMessage(c.origin, nonce, wgKey).encodeToByteArray())
        // StubBackend answers no_entitlement with a 403 while paidUntilEpochMs is unset or past,
        // yet this still decodes to a ConnectResponse.
        assertEquals(ConnectResponse(ConnectState.DENIED, reason = "no_entitlement"),
            c.api.connect(token, ConnectRequest("de", wgKey, nonce, sig)))
        assertEquals(ConnectResponse(ConnectState.DENIED, reason = "not_connected"), c.api.connectStatus(token, "de"))
        // An error body that is not a ConnectResponse still throws.
        assertEquals(400, assertFailsWith<FelsApiException> { c.api.connect(token, ConnectRequest("de", wgKey, nonce, sig)) }.status)
    }
}
