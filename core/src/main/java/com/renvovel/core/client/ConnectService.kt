package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.DefaultProfileAssembler
import com.renvovel.core.billing.ProfileAssembler
import com.renvovel.core.billing.allowed
import com.renvovel.core.model.Profile
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.FelsApi
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/**
 * Mobile orchestrator for the provisioning flow:
 * gate → fresh keys → freshness challenge → signed /connect → (if PENDING)
 * poll /connect/status until READY or a bounded deadline → assemble the
 * OFFLINE Profile.
 *
 * Pure Kotlin (no Android) so it runs on a plain JVM test.
 *
 * Security contract (enforced here, not by the caller):
 *  - The [WgKeyPair.privateKeyBase64] is consumed ONLY by the local
 *    [ProfileAssembler]. It is NEVER placed in any request.
 *  - A fresh keypair and a fresh challenge nonce back every attempt.
 */
class ConnectService(
    private val api: FelsApi,
    private val auth: AuthManager,
    private val wgKeyGen: WgKeyGen,
    private val identity: DeviceIdentity,
    private val origin: String,
    private val assembler: ProfileAssembler = DefaultProfileAssembler,
    private val pollIntervalMs: Long = 1_500,
    private val pollTimeoutMs: Long = 45_000,
) {
    sealed interface Result {
        data class Ready(val profile: Profile) : Result
        data class Denied(val reason: String) : Result
        data class Failed(val reason: String) : Result
    }

    /**
     * Connect the user to [countryCode]. [name] labels the resulting offline
     * profile. The server returns the `server` params inside the ready
     * response; [access] is consulted locally first to short-circuit a DENIED.
     */
    suspend fun connect(countryCode: String, name: String, access: AccessDecision): Result {
        // A local refusal returns before any keypair is generated or any request is sent.
        if (!access.allowed) return Result.Denied(access.reason ?: "no_entitlement")

        // Fresh, local-only keypair for this attempt (never re-use across attempts).
        val wg = wgKeyGen.generate()

        val first = try {
            auth.withAuth { token ->
                // 1) fresh challenge nonce.
                val nonce = api.connectChallenge(token)
                // 2) signed authorization: the device's identity binds the
                //    WG key + nonce + origin.
                val message = AuthProtocol.connectMessage(origin, nonce, wg.publicKeyBase64)
                // The signed bytes are the UTF-8 encoding of the message.
                val sig = identity.sign(message.encodeToByteArray())
                // 3) signed connect request.
                api.connect(
                    token,
                    ConnectRequest(
                        countryCode,
                        wg.publicKeyBase64,
                        nonce,
                        sig,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.Failed(e.message ?: "network_error")
        }
        return resolve(first, countryCode, name, wg, access)
    }

    private suspend fun resolve(
        resp: ConnectResponse,
        countryCode: String,
        name: String,
        wg: WgKeyPair,
        access: AccessDecision,
    ): Result {
        when (resp.state) {
            ConnectState.DENIED -> return Result.Denied(resp.reason ?: "denied")
            ConnectState.READY -> return assemble(resp, name, wg, access)
            ConnectState.PENDING -> { /* fall through to bounded poll */ }
        }

        // PENDING: poll until READY, bounded, and honor the server backoff
        // (resp.retryAfterMs); transient network errors get a few retries.
        var waited = 0L
        // A missing, zero or negative server backoff falls back to pollIntervalMs.
        var interval = resp.retryAfterMs?.takeIf { it > 0 } ?: pollIntervalMs
        var netErrors = 0
        // The budget counts only the sleeps, not request time, so real elapsed time can exceed
        // pollTimeoutMs. With the defaults (1500 ms, 45000 ms) there are at most 30 status polls.
        while (waited < pollTimeoutMs) {
            delay(interval)
            // The check runs before the sleep, so the last poll can land past the deadline. With a
            // 20000 ms interval, polls happen at 20000, 40000 and 60000 ms.
            waited += interval
            val next = try {
                auth.withAuth { token -> api.connectStatus(token, countryCode) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Counts consecutive failures only, since a good response resets it. The fourth
                // failure in a row ends the poll, and each failed try still uses up its delay from
                // the budget.
                if (++netErrors > MAX_NET_ERRORS) return Result.Failed(e.message ?: "network_error")
                continue
            }
            netErrors = 0
            when (next.state) {
                ConnectState.DENIED -> return Result.Denied(next.reason ?: "denied")
                ConnectState.READY -> return assemble(next, name, wg, access)
                // A PENDING reply without a usable backoff keeps the current interval rather than
                // resetting to the default.
                ConnectState.PENDING -> interval = next.retryAfterMs?.takeIf { it > 0 } ?: interval
            }
        }
        return Result.Failed("provision_timeout")
    }

    /**
     * A READY reply without server params counts as a failure, while an assembler refusal counts
     * as a denial.
     */
    private fun assemble(resp: ConnectResponse, name: String, wg: WgKeyPair, access: AccessDecision): Result {
        val server = resp.server
            ?: return Result.Failed("no_server_params")
        // Assemble OFFLINE, injecting the local private key into the server-
        // returned params; the assembler re-checks the access decision.
        val profile = assembler.assemble(access, server, wg.privateKeyBase64, name)
            ?: return Result.Denied("assembler_denied")
        return Result.Ready(profile)
    }

    private companion object {
        const val MAX_NET_ERRORS = 3
    }
}
