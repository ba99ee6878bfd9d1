package com.renvovel.core

import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.core.client.QrBillingProvider
import com.renvovel.core.client.RestEntitlementProvider
import com.renvovel.core.net.FelsApi
import com.renvovel.core.net.KtorFelsApi
import com.renvovel.core.net.ServerOrigin
import com.renvovel.stubs.InMemoryEntitlementStore
import com.renvovel.stubs.InMemoryTokenStore
import com.renvovel.stubs.JdkDeviceIdentity
import com.renvovel.stubs.JdkWgKeyGen
import com.renvovel.stubs.StubBackend
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.AfterTest

/** One device of the app, joined to the library as the app joins it; [wrap] may replace API calls. */
class TestClient(backend: StubBackend, wrap: (FelsApi) -> FelsApi) : AutoCloseable {
    val http = HttpClient(CIO)
    val origin = ServerOrigin.canonical(backend.baseUrl)
    /**
     * wrap gets the real Ktor API before AuthManager, billing and gate are built, so every
     * component of this client uses the replaced calls.
     */
    val api: FelsApi = wrap(KtorFelsApi(http, backend.baseUrl))
    val identity = JdkDeviceIdentity()
    val tokens = InMemoryTokenStore()
    val store = InMemoryEntitlementStore()
    /**
     * billing and the gate's provider both go through this one auth and token store, so a token
     * obtained by any of them is the one the others use.
     */
    val auth = AuthManager(api, identity, tokens, "android", origin)
    val billing = QrBillingProvider(api, auth)
    /**
     * The clock here is real wall time; tests that need fixed times build their own gate.
     */
    val gate = DefaultEntitlementGate(RestEntitlementProvider(api, auth), store, { System.currentTimeMillis() })

    /**
     * Each call builds a new ConnectService that polls every 10 ms with a default timeout of 45 s;
     * tests lower the timeout to reach it quickly.
     */
    fun connector(pollTimeoutMs: Long = 45_000) =
        ConnectService(api, auth, JdkWgKeyGen(), identity, origin, pollIntervalMs = 10, pollTimeoutMs = pollTimeoutMs)

    override fun close() = http.close()
}

/** Starts a backend stand-in on a free port for each test and stops it with its clients after. */
abstract class BackendTest {
    protected val backend = StubBackend()
    private val clients = mutableListOf<TestClient>()

    /**
     * Every client is recorded so that shutDown closes its HTTP engine. The default wrap returns
     * the API unchanged.
     */
    protected fun client(wrap: (FelsApi) -> FelsApi = { it }) = TestClient(backend, wrap).also { clients += it }

    protected fun payForDays(days: Int) {
        // For days = 3 this gives now + 259_200_000 ms. The Long literal keeps the product in
        // Long, so large day counts do not overflow Int.
        backend.paidUntilEpochMs = System.currentTimeMillis() + days * 86_400_000L
    }

    @AfterTest
    fun shutDown() {
        // Clients are closed before the backend they talk to.
        clients.forEach { it.close() }
        backend.close()
    }
}
