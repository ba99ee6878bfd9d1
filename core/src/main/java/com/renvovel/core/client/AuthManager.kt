package com.renvovel.core.client

import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.FelsApi
import com.renvovel.core.net.FelsApiException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Obtains and stores the device's auth token. Authentication is a challenge/response
 * signed by the device identity and is serialized behind a mutex.
 */
class AuthManager(
    private val api: FelsApi,
    private val identity: DeviceIdentity,
    private val tokens: TokenStore,
    private val platform: String,
    private val origin: String,
) {
    private val mutex = Mutex()

    /**
     * Lock-free fast path; the mutex is taken only when no token is stored.
     */
    suspend fun ensureToken(): String = tokens.token() ?: authenticate()

    suspend fun authenticate(): String = mutex.withLock {
        // Double-check after acquiring: another coroutine may have authed while we waited.
        tokens.token()?.let { return@withLock it }
        val pub = identity.publicKeyBase64()
        val nonce = api.authChallenge(pub)
        val sig = identity.sign(
            AuthProtocol.authMessage(origin, nonce).encodeToByteArray()
        )
        val verified = api.authVerify(pub, platform, identity.deviceId(), nonce, sig)
        tokens.save(verified.token)
        verified.token
    }

    /** Advanced by [forgetIdentity]; a token obtained before that belongs to the old identity. */
    @Volatile private var generation = 0L

    fun identityGeneration(): Long = generation

    /**
     * Stores the given token in place of the current one, only while the identity generation is
     * still [issued], the one the caller read before its request.
     */
    suspend fun replaceToken(token: String, issued: Long): Unit = mutex.withLock {
        if (generation == issued) tokens.save(token)
    }

    /** Drops the stored token and resets the device identity. */
    suspend fun forgetIdentity() = mutex.withLock {
        // Under the lock, so no authenticate can save a token for the identity being reset.
        generation++
        tokens.clear()
        identity.reset()
    }

    /** Auth-aware call: re-auths once on 401, then retries. */
    suspend fun <T> withAuth(block: suspend (accessToken: String) -> T): T {
        val token = ensureToken()
        return try {
            block(token)
        } catch (e: FelsApiException) {
            if (e.status != 401) throw e
            // Clear the rejected token first, or authenticate's double-check would return it. Under
            // the lock and only while it is still stored, so a token another call saved is kept.
            mutex.withLock { if (tokens.token() == token) tokens.clear() }
            val fresh = authenticate()
            // Retries only once; a second 401 propagates to the caller.
            block(fresh)
        }
    }
}
