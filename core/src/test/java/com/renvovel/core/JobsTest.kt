package com.renvovel.core

import com.renvovel.core.billing.AccessState
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.QrStatus
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StorePurchaseLauncher
import com.renvovel.core.billing.StorePurchaseToken
import com.renvovel.core.billing.SubscriptionStatus
import com.renvovel.core.billing.daysUntilExpiryWarning
import com.renvovel.core.billing.linkFailureRu
import com.renvovel.core.client.AccountDeletionService
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.LogoutService
import com.renvovel.core.client.StoreBillingProvider
import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.model.ServerHop
import com.renvovel.core.net.FelsApiException
import com.renvovel.core.profile.Profiles
import com.renvovel.core.stats.ConnStats
import com.renvovel.stubs.UnpaidStoreLauncher
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** One test for each job of the library, run as the app runs it against the backend stand-in. */
class JobsTest : BackendTest() {
    /**
     * A fixed key string used both on its own and inside a pasted conf. The tests check only that
     * it comes back unchanged and has 44 characters.
     */
    private val key = "rqLrUI98OdJyFhJ3lA5rchB0DvzwYqftPCUb3HIMVGk="

    @Test
    fun `device signs in once and keeps its token`() = runBlocking<Unit> {
        val c = client()
        // The first ensureToken signs in and stores the token. Later calls and withAuth return
        // that same token.
        val token = c.auth.ensureToken()
        assertEquals(token, c.tokens.token())
        assertEquals(token, c.auth.ensureToken())
        assertEquals(token, c.auth.withAuth { it })
    }

    @Test
    fun `access is denied and cached while nothing is paid`() = runBlocking<Unit> {
        val c = client()
        val now = System.currentTimeMillis()
        // Even a denied refresh saves a snapshot stamped with now, and currentAccess then gives
        // the same decision from that cache.
        val decision = c.gate.refresh(now)
        assertEquals(AccessState.DENIED, decision.state)
        assertEquals("no_entitlement", decision.reason)
        assertEquals(now, c.store.load()?.snapshot?.fetchedAtEpochMs)
        assertEquals(decision, c.gate.currentAccess(now))
        // Denied access never warns of expiry.
        assertNull(decision.daysUntilExpiryWarning(now))
    }

    @Test
    fun `paid device connects to a country and gets its profile`() = runBlocking<Unit> {
        payForDays(3)
        val c = client()
        val access = c.gate.refresh(System.currentTimeMillis())
        assertEquals(AccessState.ALLOWED, access.state)
        // Three paid days measured from the current time give a warning count of 3.
        assertEquals(3, access.daysUntilExpiryWarning(System.currentTimeMillis()))
        val ready = assertIs<ConnectService.Result.Ready>(c.connector().connect("de", "Germany", access))
        val hop = assertIs<ServerHop.AmneziaWg>(ready.profile.hops.single())
        assertEquals("awg-de", hop.tag)
        assertEquals("127.0.0.1", hop.endpoint)
        assertEquals(listOf("10.66.0.2/32"), hop.clientAddresses)
        assertEquals(44, hop.clientPrivateKey.length)
    }

    @Test
    fun `disconnect tells whether the country had a connection`() = runBlocking<Unit> {
        payForDays(30)
        val c = client()
        c.connector().connect("nl", "NL", c.gate.refresh(System.currentTimeMillis()))
        // The first disconnect finds the nl connection made above. The second finds none and
        // reports ok = false.
        assertTrue(c.billing.disconnect("nl").ok)
        assertFalse(c.billing.disconnect("nl").ok)
    }

    @Test
    fun `sing-box config of a profile`() {
        val profile = Profiles.moscow(key, "10.8.0.10")
        // The string form must parse to the same object that build returns, so the two builders
        // stay in step.
        val json = Json.parseToJsonElement(SingBoxConfigBuilder.buildJsonString(profile)).jsonObject
        assertEquals(SingBoxConfigBuilder.build(profile), json)
        val endpoint = json.getValue("endpoints").jsonArray.single().jsonObject
        assertEquals("awg-moscow", endpoint.getValue("tag").jsonPrimitive.content)
        assertEquals("10.8.0.10/32", endpoint.getValue("address").jsonArray.single().jsonPrimitive.content)
        assertEquals("awg-moscow", json.getValue("route").jsonObject.getValue("final").jsonPrimitive.content)
        // The DNS final names a defined server, also for a profile without DNS servers.
        assertEquals(listOf("dns-0", "dns-direct"), listOf(profile, profile.copy(dns = emptyList())).map {
            SingBoxConfigBuilder.build(it).getValue("dns").jsonObject.getValue("final").jsonPrimitive.content
        })
    }

    @Test
    fun `fixed profile from a pasted conf`() {
        // The conf holds a /24 IPv4 address and an IPv6 address. The hop keeps only the IPv4 one,
        // with its prefix rewritten to /32, as asserted below.
        val conf = "[Interface]\nPrivateKey = $key\nAddress = 10.8.0.7/24, fd00::7/64\nDNS = 1.1.1.1\n"
        assertTrue(Profiles.looksLikeConf(conf))
        // isValidKey and cleanKeyLength accept the whole conf, not only the bare key.
        assertTrue(Profiles.isValidKey(conf))
        assertEquals(44, Profiles.cleanKeyLength(conf))
        val address = Profiles.extractAddress(conf)!!
        assertTrue(Profiles.isValidAddress(address))
        val hop = Profiles.moscow(conf, address).hops.single() as ServerHop.AmneziaWg
        assertEquals(key, hop.clientPrivateKey)
        assertEquals(listOf("10.8.0.7/32"), hop.clientAddresses)
        // The endpoint comes from the fixed constant, not from the conf.
        assertEquals(Profiles.SERVER_ENDPOINT, hop.endpoint)
    }

    @Test
    fun `countries and app config come before sign-in`() = runBlocking<Unit> {
        val c = client()
        // countries and appConfig are sent without Authorization, which is why no token is stored
        // afterwards.
        val countries = c.api.countries()
        // Disabled entries are filtered out before comparing.
        assertEquals(listOf("de", "nl"), countries.filter { it.enabled }.map { it.code })
        assertEquals(300, c.billing.appConfig().monthlyPriceRub)
        assertNull(c.tokens.token())
    }

    @Test
    fun `payment by QR`() = runBlocking<Unit> {
        val c = client()
        // The QR amount must match the requisites that the payment screen shows.
        val intent = assertIs<PurchaseIntent.Qr>(c.billing.beginPurchase()).intent
        assertEquals(c.billing.requisites().amountRub, intent.amountRub)
        val slot = assertIs<PurchaseIntent.Qr>(c.billing.beginDeviceSlotPurchase()).intent
        // A device slot purchase gets its own payment code.
        assertNotEquals(intent.paymentCode, slot.paymentCode)
        // Claiming and polling stay PENDING, and sync still reports NONE, so no access is granted
        // before payment is confirmed.
        assertEquals(QrStatus.PENDING, c.billing.claim(intent.paymentCode, "Ivan").status)
        assertEquals(QrStatus.PENDING, c.billing.status(intent.paymentCode).status)
        assertEquals(SubscriptionStatus.NONE, c.billing.sync().status)
    }

    @Test
    fun `promo code is refused while unpaid`() = runBlocking<Unit> {
        val r = client().billing.redeem("FREE-MONTH")
        assertFalse(r.ok)
        assertEquals("not_found", r.reason)
    }

    @Test
    fun `recovery code moves a new phone into the account`() = runBlocking<Unit> {
        val old = client()
        assertFalse(old.billing.recoveryStatus().hasCode)
        // The first call issues a code and the second reissues it; only the second code is
        // claimed.
        old.billing.recoveryCode()
        val code = old.billing.recoveryCode()
        assertTrue(code.reissued)
        val phone = client()
        // The new phone first signs in on its own. A successful claim replaces that token, and
        // recoveryStatus under the new token shows the account's code.
        val before = phone.auth.ensureToken()
        assertTrue(phone.billing.recoveryClaim(code.code).ok)
        assertNotEquals(before, phone.tokens.token())
        assertTrue(phone.billing.recoveryStatus().hasCode)
    }

    @Test
    fun `device link is confirmed by opening its url`() = runBlocking<Unit> {
        val c = client()
        val start = c.billing.linkStart()
        assertEquals("pending", c.billing.linkStatus(start.code).state)
        // Opening the link URL with the plain HTTP client stands in for the confirmation on the
        // web side.
        c.http.get(start.url)
        val before = c.tokens.token()
        val done = c.billing.linkStatus(start.code)
        assertEquals("confirmed", done.state)
        // Once confirmed, linkStatus has already installed the returned token as the session.
        assertEquals(done.token, c.tokens.token())
        assertNotEquals(before, done.token)
        // Polling the used code again gives a reason whose text says the code expired.
        val gone = c.billing.linkStatus(start.code)
        assertEquals("Код привязки истёк. Нажмите «Добавить устройство» ещё раз.", linkFailureRu(gone.reason!!))
    }

    @Test
    fun `devices are listed and revoked`() = runBlocking<Unit> {
        val first = client()
        val code = first.billing.recoveryCode().code
        val second = client()
        // Claiming the first device's recovery code puts the second device in the same account, so
        // both appear in the list.
        second.billing.recoveryClaim(code)
        val listed = first.billing.devices()
        assertEquals(setOf(first.identity.deviceId(), second.identity.deviceId()), listed.devices.map { it.deviceId }.toSet())
        // Exactly one entry is marked current: the device that made the request.
        assertEquals(first.identity.deviceId(), listed.devices.single { it.isCurrent }.deviceId)
        assertTrue(first.billing.revokeDevice(second.identity.deviceId()).ok)
        assertEquals(listOf(first.identity.deviceId()), first.billing.devices().devices.map { it.deviceId })
        // Revoking a device that is already revoked fails.
        assertFalse(first.billing.revokeDevice(second.identity.deviceId()).ok)
    }

    @Test
    fun `referral code of another account is attached once`() = runBlocking<Unit> {
        val inviter = client()
        val code = inviter.billing.referralInfo().code
        val friend = client()
        // An account cannot attach its own code. A different account can, and the inviter's count
        // then becomes 1.
        assertFalse(inviter.billing.attachReferrer(code).ok)
        assertTrue(friend.billing.attachReferrer(code).ok)
        assertEquals(1, inviter.billing.referralInfo().invitedCount)
    }

    @Test
    fun `store purchase is verified by the backend`() = runBlocking<Unit> {
        payForDays(30)
        val c = client()
        val bought = listOf(StorePurchaseToken("month", "store-token-1"))
        // The launcher delegates to an unpaid one but reports the same purchase from both purchase
        // and pending, so restore finds it as well.
        val launcher = object : StorePurchaseLauncher by UnpaidStoreLauncher(StorePlatform.GOOGLE_PLAY) {
            override suspend fun purchase(productId: String, oneTime: Boolean) = bought
            override suspend fun pending() = bought
        }
        val store = StoreBillingProvider(c.api, c.auth, launcher)
        assertEquals(listOf("month" to 30, "year" to 365), store.catalog().map { it.productId to it.days })
        assertNull(store.catalogWithReason().reason)
        assertEquals(PurchaseIntent.Play("month", true), store.beginPurchase())
        val verified = store.purchase("month")
        assertTrue(verified.ok)
        assertEquals(30, verified.days)
        assertEquals(true, store.restore()?.ok)
        assertEquals(SubscriptionStatus.ACTIVE, store.sync().status)
        // A launcher that returns no purchase ends with the reason no_purchase.
        assertEquals("no_purchase", StoreBillingProvider(c.api, c.auth, UnpaidStoreLauncher(StorePlatform.GOOGLE_PLAY)).purchase("month").reason)
    }

    @Test
    fun `logout ends the session and wipes local state`() = runBlocking<Unit> {
        val c = client()
        c.gate.refresh(System.currentTimeMillis())
        // The refresh leaves a token and a saved cache, so the wipe below has something to remove.
        val token = c.tokens.token()!!
        val device = c.identity.deviceId()
        assertTrue(LogoutService(c.api, c.auth, c.store).perform().serverAcknowledged)
        assertNull(c.tokens.token())
        assertNull(c.store.load())
        // Logout also gives the device a new identity, and the backend then rejects the old token
        // with 401.
        assertNotEquals(device, c.identity.deviceId())
        assertEquals(401, assertFailsWith<FelsApiException> { c.api.devices(token) }.status)
    }

    @Test
    fun `account deletion is confirmed by its url, then wipes local data`() = runBlocking<Unit> {
        val c = client()
        val deletion = AccountDeletionService(c.api, c.auth, c.store)
        val start = deletion.start()
        // Before the URL is opened, both the service's poll and the raw status report pending.
        assertEquals("pending", deletion.poll())
        assertEquals("pending", c.billing.accountDeleteStatus().state)
        val token = c.tokens.token()!!
        val device = c.identity.deviceId()
        c.http.get(start.url)
        // After confirmation, poll reports done, and the local token and device id are wiped as
        // they are by logout.
        assertEquals("done", deletion.poll())
        assertNull(c.tokens.token())
        assertNotEquals(device, c.identity.deviceId())
        assertEquals(401, assertFailsWith<FelsApiException> { c.api.subscription(token) }.status)
        // Starting again after the wipe still gives a URL rooted at the backend's base URL.
        assertTrue(c.billing.accountDeleteStart().url.startsWith(backend.baseUrl))
    }

    @Test
    fun `connection statistics in human units`() {
        // Units are decimal: 1_500_000 B/s is 1.5 MB/s and 2_000_000_000 bytes is 2.0 GB. 200 ms
        // falls in the band from 120 to 249.
        assertEquals("1.5 МБ/с", ConnStats.humanSpeed(1_500_000))
        assertEquals("999 Б", ConnStats.humanBytes(999))
        assertEquals("2.0 ГБ", ConnStats.humanBytes(2_000_000_000))
        assertEquals("хорошее", ConnStats.quality(200))
        assertEquals(3, ConnStats.qualityBars(200))
    }
}
