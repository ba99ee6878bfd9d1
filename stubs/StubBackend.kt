/*
 * Stand-in for the backend API, which cannot be had here: a plain HTTP server on 127.0.0.1 (the
 * JDK's com.sun.net.httpserver), on a port chosen at start, serving every route that KtorFelsApi
 * calls with the library's own contracts. Its state lives in maps and every answer is computed
 * from the request and that state. Nothing is ever paid: only a test may set paidUntilEpochMs.
 */
package com.renvovel.stubs

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AccountDeleteStatusResponse
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerRequest
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.ConnectState
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DeviceKeyDto
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectRequest
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusRequest
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.LogoutResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrClaimRequest
import com.renvovel.core.billing.QrIntentRequest
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatus
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimRequest
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.ServerParams
import com.renvovel.core.billing.StoreCatalogResponse
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StoreProductDto
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse
import com.renvovel.core.billing.SubscriptionStatus
import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.AuthToken
import com.renvovel.core.net.FelsJson
import com.renvovel.core.net.ServerOrigin
import com.renvovel.core.net.VerifyReq
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID

class StubBackend : AutoCloseable {
    private class Device(val id: String, val platform: String, val publicKey: String, val addedAt: String)
    private class Account(val id: String) {
        val devices = linkedMapOf<String, Device>()
        var recoveryCode: String? = null
        val referralCode = "REF-" + id.take(8)
        var referredBy: Account? = null
        var invitedCount = 0
        var deletion: String? = null
    }
    private class Session(val account: Account, val deviceId: String)
    private class QrIntent(val account: Account, val amountRub: Int, val expiresAt: Long)
    private class Link(val account: Account, val deviceId: String, var confirmed: Boolean = false)
    private class Connection(val clientPublicKey: String, var server: ServerParams? = null)
    private class Reply(val status: Int, val text: String)

    /** Test-only: while set, every account counts as paid until then. Nothing in stubs/ or example/ sets it. */
    @Volatile var paidUntilEpochMs: Long? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"
    private val origin = ServerOrigin.canonical(baseUrl)
    private val random = SecureRandom()

    private val authNonces = mutableMapOf<String, String>()
    private val connectNonces = mutableMapOf<String, Session>()
    private val sessions = mutableMapOf<String, Session>()
    private val deviceAccounts = mutableMapOf<String, Account>()
    private val recoveryCodes = mutableMapOf<String, Account>()
    private val qrIntents = mutableMapOf<String, QrIntent>()
    private val links = mutableMapOf<String, Link>()
    private val deletions = mutableMapOf<String, Account>()
    private val connections = mutableMapOf<String, Connection>()
    private val addresses = mutableMapOf<String, String>()

    private val requisites = PaymentRequisites(sbpPhone = "+70000000000", bankName = "Stub bank", amountRub = 300)
    private val countries = listOf(
        Country("de", "Германия", "Germany", sortOrder = 1, enabled = true),
        Country("nl", "Нидерланды", "Netherlands", sortOrder = 2, enabled = true),
        Country("fi", "Финляндия", "Finland", sortOrder = 3, enabled = false),
    )

    init {
        // The default executor runs one exchange at a time, so the maps need no locking.
        server.createContext("/") { ex -> ex.use { reply(it, runCatching { route(it) }.getOrElse { e -> Reply(400, e.toString()) }) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun now() = System.currentTimeMillis()
    private fun fresh() = UUID.randomUUID().toString()
    private fun paid() = (paidUntilEpochMs ?: 0L) >= now()
    private fun code(prefix: String) = prefix + "-" + (100000 + random.nextInt(900000))

    private inline fun <reified T> json(value: T, status: Int = 200) = Reply(status, FelsJson.encodeToString(value))
    private inline fun <reified T> HttpExchange.body(): T = FelsJson.decodeFromString(requestBody.readBytes().decodeToString())

    /** The nonce body of both challenges; its class is private to KtorFelsApi.kt. */
    private fun nonceReply(nonce: String) = Reply(200, buildJsonObject { put("nonce", nonce) }.toString())

    private fun reply(ex: HttpExchange, r: Reply) {
        val bytes = r.text.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", if (r.text.startsWith("{") || r.text.startsWith("[")) "application/json" else "text/plain")
        ex.sendResponseHeaders(r.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when ("${ex.requestMethod} $path") {
            "POST /v1/auth/challenge" -> {
                val nonce = fresh()
                authNonces[nonce] = FelsJson.parseToJsonElement(ex.requestBody.readBytes().decodeToString())
                    .jsonObject.getValue("devicePubkey").jsonPrimitive.content
                return nonceReply(nonce)
            }
            "POST /v1/auth/verify" -> return verify(ex.body())
            "GET /v1/countries" -> return json(countries)
            "GET /v1/config" -> return json(AppConfigResponse(supportEmail = "support@localhost", monthlyPriceRub = requisites.amountRub))
            "GET /v1/billing/store/products" -> return json(catalog(StorePlatform.valueOf(query.getValue("platform"))))
        }
        if (ex.requestMethod == "GET" && path.startsWith("/link/")) {
            val link = links[path.removePrefix("/link/")] ?: return Reply(404, "unknown link code")
            link.confirmed = true
            return Reply(200, "device linked")
        }
        if (ex.requestMethod == "GET" && path.startsWith("/delete/")) {
            val account = deletions.remove(path.removePrefix("/delete/")) ?: return Reply(404, "unknown deletion")
            account.deletion = "confirmed"
            return Reply(200, "account deleted")
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val s = sessions[token] ?: return Reply(401, "unauthorized")
        val acc = s.account
        if (ex.requestMethod == "POST" && path.startsWith("/v1/devices/") && path.endsWith("/revoke")) {
            val id = URLDecoder.decode(path.removePrefix("/v1/devices/").removeSuffix("/revoke"), Charsets.UTF_8)
            val removed = acc.devices.remove(id) != null
            if (removed) { sessions.values.removeIf { it.account == acc && it.deviceId == id }; deviceAccounts.remove(id) }
            return json(RevokeDeviceResponse(removed, if (removed) null else "not_found"))
        }
        return when ("${ex.requestMethod} $path") {
            "GET /v1/subscription" -> json(snapshot())
            "GET /v1/requisites" -> json(requisites)
            "POST /v1/qr/intent" -> {
                val purpose = ex.body<QrIntentRequest>().purpose
                val code = code(if (purpose == "device_slot") "SLOT" else "PAY")
                val intent = QrIntent(acc, requisites.amountRub, now() + 30 * 60_000)
                qrIntents[code] = intent
                json(QrIntentResponse(code, intent.amountRub, requisites, intent.expiresAt))
            }
            "POST /v1/qr/claim" -> qrStatus(acc, ex.body<QrClaimRequest>().paymentCode)
            "GET /v1/qr/status" -> qrStatus(acc, query["code"].orEmpty())
            "POST /v1/redeem" -> json(RedeemResponse(false, reason = "not_found"))
            "GET /v1/recovery/status" -> json(RecoveryStatusResponse(acc.recoveryCode != null))
            "POST /v1/recovery/code" -> {
                val old = acc.recoveryCode?.also { recoveryCodes.remove(it) }
                val code = code("REC")
                acc.recoveryCode = code
                recoveryCodes[code] = acc
                json(RecoveryCodeResponse(code, reissued = old != null))
            }
            "POST /v1/recovery/claim" -> {
                val target = recoveryCodes[ex.body<RecoveryClaimRequest>().code]
                when {
                    target == null -> json(RecoveryClaimResponse(false, reason = "not_found"))
                    target == acc -> json(RecoveryClaimResponse(false, reason = "same_account"))
                    else -> json(RecoveryClaimResponse(true, token = moveDevice(s, target)))
                }
            }
            "POST /v1/link/start" -> {
                val code = code("LINK")
                links[code] = Link(acc, s.deviceId)
                json(LinkStartResponse(code, "$baseUrl/link/$code", now() + 10 * 60_000))
            }
            "POST /v1/link/status" -> {
                val link = links[ex.body<LinkStatusRequest>().code]?.takeIf { it.deviceId == s.deviceId }
                when {
                    link == null -> json(LinkStatusResponse("failed", reason = "not_found"))
                    !link.confirmed -> json(LinkStatusResponse("pending"))
                    else -> {
                        links.values.remove(link)
                        json(LinkStatusResponse("confirmed", token = moveDevice(s, link.account)))
                    }
                }
            }
            "POST /v1/account/delete/start" -> {
                val id = fresh()
                deletions[id] = acc
                acc.deletion = "pending"
                json(AccountDeleteStartResponse("$baseUrl/delete/$id", now() + 15 * 60_000))
            }
            "POST /v1/account/delete/status" -> {
                if (acc.deletion == "confirmed") {
                    sessions.values.removeIf { it.account == acc }
                    deviceAccounts.values.removeIf { it == acc }
                    acc.deletion = "done"
                }
                json(AccountDeleteStatusResponse(acc.deletion ?: "none"))
            }
            "GET /v1/devices" -> json(DevicesResponse(acc.devices.values.mapIndexed { i, d ->
                DeviceKeyDto(d.id, d.platform, d.addedAt, isPrimary = i == 0, isCurrent = d.id == s.deviceId)
            }, limit = snapshot().deviceLimit))
            "GET /v1/connect/challenge" -> {
                val nonce = fresh()
                connectNonces[nonce] = s
                nonceReply(nonce)
            }
            "POST /v1/connect" -> connect(s, ex.body())
            "GET /v1/connect/status" -> {
                val cc = query["country"].orEmpty()
                val conn = connections["${s.deviceId}/$cc"]
                    ?: return json(ConnectResponse(ConnectState.DENIED, reason = "not_connected"), 404)
                json(ConnectResponse(ConnectState.READY, server = conn.server ?: serverFor(s.deviceId, cc).also { conn.server = it }))
            }
            "POST /v1/disconnect" -> json(DisconnectResponse(connections.remove("${s.deviceId}/${ex.body<DisconnectRequest>().countryCode}") != null))
            "POST /v1/logout" -> json(LogoutResponse(sessions.remove(token) != null))
            "POST /v1/referral/info" -> json(ReferralInfoResponse(acc.referralCode, acc.invitedCount, bonusDaysTotal = 0))
            "POST /v1/referral/attach" -> {
                val code = ex.body<AttachReferrerRequest>().code
                val inviter = deviceAccounts.values.firstOrNull { it.referralCode == code }
                when {
                    inviter == null -> json(AttachReferrerResponse(false, "not_found"))
                    inviter == acc -> json(AttachReferrerResponse(false, "own_code"))
                    acc.referredBy != null -> json(AttachReferrerResponse(false, "already_attached"))
                    else -> {
                        acc.referredBy = inviter
                        inviter.invitedCount++
                        json(AttachReferrerResponse(true))
                    }
                }
            }
            "POST /v1/billing/store/verify" -> {
                val req = ex.body<StoreVerifyRequest>()
                val product = catalog(req.platform).products.firstOrNull { it.productId == req.productId }
                when {
                    product == null -> json(StoreVerifyResponse(false, "unknown_product"))
                    !paid() -> json(StoreVerifyResponse(false, "not_paid"))
                    else -> json(StoreVerifyResponse(true, days = product.days, deviceLimit = product.deviceLimit,
                        paidUntilEpochMs = paidUntilEpochMs, acknowledged = true))
                }
            }
            else -> Reply(404, "no route ${ex.requestMethod} $path")
        }
    }

    private fun verify(req: VerifyReq): Reply {
        if (authNonces.remove(req.nonce) != req.devicePubkey ||
            !signed(req.devicePubkey, AuthProtocol.authMessage(origin, req.nonce), req.signature)
        ) return Reply(401, "bad challenge")
        val acc = deviceAccounts.getOrPut(req.deviceId) { Account(fresh()) }
        acc.devices[req.deviceId] = Device(req.deviceId, req.platform, req.devicePubkey, Instant.now().toString())
        val token = fresh()
        sessions[token] = Session(acc, req.deviceId)
        return json(AuthToken(token, acc.id, req.deviceId))
    }

    private fun connect(s: Session, req: ConnectRequest): Reply {
        val device = s.account.devices[s.deviceId] ?: return Reply(401, "unknown device")
        val message = AuthProtocol.connectMessage(origin, req.popNonce, req.clientPublicKey)
        if (connectNonces.remove(req.popNonce) != s || !signed(device.publicKey, message, req.popSignature)) {
            return Reply(400, "bad proof of possession")
        }
        if (countries.none { it.code == req.countryCode && it.enabled }) {
            return json(ConnectResponse(ConnectState.DENIED, reason = "country_disabled"), 403)
        }
        if (!paid()) return json(ConnectResponse(ConnectState.DENIED, reason = "no_entitlement"), 403)
        connections["${s.deviceId}/${req.countryCode}"] = Connection(req.clientPublicKey)
        return json(ConnectResponse(ConnectState.PENDING, retryAfterMs = 50))
    }

    /** Issues a token of [target] for the session's device, which moves to that account. */
    private fun moveDevice(s: Session, target: Account): String {
        s.account.devices.remove(s.deviceId)?.let { target.devices[it.id] = it }
        deviceAccounts[s.deviceId] = target
        val token = fresh()
        sessions[token] = Session(target, s.deviceId)
        return token
    }

    private fun qrStatus(acc: Account, code: String): Reply {
        val intent = qrIntents[code]?.takeIf { it.account == acc } ?: return Reply(404, "unknown payment code")
        return json(QrStatusResponse(code, if (now() > intent.expiresAt) QrStatus.EXPIRED else QrStatus.PENDING))
    }

    private fun snapshot(): EntitlementSnapshot {
        val until = paidUntilEpochMs
        val status = when {
            until == null -> SubscriptionStatus.NONE
            until >= now() -> SubscriptionStatus.ACTIVE
            else -> SubscriptionStatus.EXPIRED
        }
        return EntitlementSnapshot(status, paidUntilEpochMs = until, fetchedAtEpochMs = now())
    }

    private fun catalog(platform: StorePlatform) =
        if (platform == StorePlatform.GOOGLE_PLAY) {
            StoreCatalogResponse(true, platform, listOf(StoreProductDto("month", 30, title = "Month"), StoreProductDto("year", 365, 5, "Year")))
        } else {
            StoreCatalogResponse(false, platform, reason = "platform_disabled")
        }

    /** Server params made for this device: its own address, a fresh server key, this machine as endpoint. */
    private fun serverFor(deviceId: String, countryCode: String): ServerParams {
        val address = addresses.getOrPut(deviceId) { "10.66.${addresses.size / 250}.${addresses.size % 250 + 2}/32" }
        fun h() = 5L + random.nextInt(Int.MAX_VALUE - 5)
        return ServerParams(
            serverId = "stub-$countryCode", countryCode = countryCode, endpoint = "127.0.0.1", port = 51820,
            serverPublicKey = JdkWgKeyGen().generate().publicKeyBase64, clientAddresses = listOf(address),
            obfuscation = AwgObfuscation(jc = 3 + random.nextInt(8), jmin = 40, jmax = 70,
                s1 = 15 + random.nextInt(136), s2 = 15 + random.nextInt(136), h1 = h(), h2 = h(), h3 = h(), h4 = h()),
            expiresAtEpochMs = now() + 24 * 3_600_000L,
        )
    }

    private fun signed(publicKey: String, message: String, signature: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message.encodeToByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)
}
