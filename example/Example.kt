/*
 * Runs the client library end to end against a StubBackend on localhost. It wires the API, auth,
 * entitlement gate and QR billing, then prints the countries and the access state. It next tries
 * to connect to the first enabled country and opens a QR payment intent. Last, it turns the
 * command-line key and address into sing-box JSON, or prints why it refuses them.
 */
package com.renvovel.example

import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.connectReasonRu
import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.core.client.QrBillingProvider
import com.renvovel.core.client.RestEntitlementProvider
import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.net.KtorFelsApi
import com.renvovel.core.net.ServerOrigin
import com.renvovel.core.profile.Profiles
import com.renvovel.stubs.InMemoryEntitlementStore
import com.renvovel.stubs.InMemoryTokenStore
import com.renvovel.stubs.JdkDeviceIdentity
import com.renvovel.stubs.JdkWgKeyGen
import com.renvovel.stubs.StubBackend
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking

/** Usage: <WireGuard private key or .conf text> <IPv4 address>. */
fun main(args: Array<String>) = runBlocking {
    // use closes both the backend and the HTTP client when main finishes or throws.
    StubBackend().use { backend ->
        HttpClient(CIO).use { http ->
            val api = KtorFelsApi(http, backend.baseUrl)
            // StubBackend derives its own origin from baseUrl in the same way.
            val origin = ServerOrigin.canonical(backend.baseUrl)
            val identity = JdkDeviceIdentity()
            val auth = AuthManager(api, identity, InMemoryTokenStore(), "android", origin)
            val gate = DefaultEntitlementGate(RestEntitlementProvider(api, auth), InMemoryEntitlementStore(), { System.currentTimeMillis() })
            val billing = QrBillingProvider(api, auth)

            val countries = api.countries()
            println("countries: " + countries.joinToString { "${it.code}${if (it.enabled) "" else " (off)"}" })
            val access = gate.refresh(System.currentTimeMillis())
            println("access: ${access.state} ${access.reason.orEmpty()}")
            // first throws NoSuchElementException if no country is enabled. StubBackend lists de
            // and nl as enabled, so de is chosen.
            val country = countries.first { it.enabled }.code
            when (val r = ConnectService(api, auth, JdkWgKeyGen(), identity, origin).connect(country, "example", access)) {
                is ConnectService.Result.Ready -> println("connect $country: ready, ${r.profile.hops.first().tag}")
                is ConnectService.Result.Denied -> println("connect $country: refused, ${connectReasonRu(r.reason)}")
                is ConnectService.Result.Failed -> println("connect $country: failed, ${connectReasonRu(r.reason)}")
            }
            // The cast expects QR billing to return a Qr intent. Any other PurchaseIntent ends
            // main with a ClassCastException.
            val qr = (billing.beginPurchase() as PurchaseIntent.Qr).intent
            println("qr intent: ${qr.paymentCode}, ${qr.amountRub} RUB, status ${billing.status(qr.paymentCode).status}")

            // Missing arguments default to empty text and pass through the same checks below.
            val key = args.getOrElse(0) { "" }
            val address = args.getOrElse(1) { "" }
            when {
                !Profiles.isValidKey(key) -> println("key refused: ${Profiles.cleanKeyLength(key)} characters, not a WireGuard key")
                !Profiles.isValidAddress(address) -> println("address refused: '$address' is not an IPv4 address")
                else -> println(SingBoxConfigBuilder.buildJsonString(Profiles.moscow(key, address)))
            }
        }
    }
}
