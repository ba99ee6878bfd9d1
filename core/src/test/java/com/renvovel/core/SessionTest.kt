/*
 * Exercises AuthManager's token handling. withAuth retries once with a new token after a 401.
 * Recovery and link answers that grant nothing leave the stored token in place. A token that
 * arrives across forgetIdentity is dropped unless it is handed back with the current identity
 * generation.
 */
package com.renvovel.core

import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.net.FelsApi
import com.renvovel.core.net.FelsApiException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

/** The session token: re-authentication on 401, and when recovery or linking may replace it. */
class SessionTest : BackendTest() {
    @Test
    fun `a stale token is replaced after one 401 and the call retried once`() = runBlocking<Unit> {
        val c = client()
        c.tokens.save("stale")
        var calls = 0
        // The stale token draws a 401, withAuth re-authenticates and runs the block again, so the
        // block runs twice.
        c.auth.withAuth { calls++; c.api.subscription(it) }
        assertEquals(2, calls)
        assertNotEquals("stale", c.tokens.token())
    }

    @Test
    fun `a second 401 reaches the caller`() = runBlocking<Unit> {
        val c = client()
        var calls = 0
        // The block ignores the token withAuth passes and sends the literal unknown, so the retry
        // fails as well and its 401 is rethrown.
        val e = assertFailsWith<FelsApiException> { c.auth.withAuth { calls++; c.api.subscription("unknown") } }
        assertEquals(401, e.status)
        assertEquals("unauthorized", e.bodyText)
        assertEquals(2, calls)
    }

    @Test
    fun `a claim that is not ok or a link not confirmed leaves the token`() = runBlocking<Unit> {
        val c = client()
        val token = c.auth.ensureToken()
        assertEquals(RecoveryClaimResponse(false, "not_found"), c.billing.recoveryClaim("REC-000000"))
        assertEquals("same_account", c.billing.recoveryClaim(c.billing.recoveryCode().code).reason)
        assertEquals("pending", c.billing.linkStatus(c.billing.linkStart().code).state)
        assertEquals("not_found", c.billing.linkStatus("LINK-000000").reason)
        assertEquals(token, c.tokens.token())
    }

    @Test
    fun `a token that arrives after forgetIdentity is not saved`() = runBlocking<Unit> {
        val code = client().billing.recoveryCode().code
        lateinit var c: TestClient
        c = client { real ->
            object : FelsApi by real {
                override suspend fun recoveryClaim(token: String, code: String) =
                    real.recoveryClaim(token, code).also { c.auth.forgetIdentity() }
            }
        }
        val r = c.billing.recoveryClaim(code)
        assertEquals(true, r.ok)
        assertNull(c.tokens.token())
        // The same token, handed back with the generation read now, is saved.
        c.auth.replaceToken(r.token!!, c.auth.identityGeneration())
        assertEquals(r.token, c.tokens.token())
    }
}
