package com.renvovel.core.net

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerRequest
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectRequest
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusRequest
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.LogoutResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimRequest
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemRequest
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceRequest
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.StoreCatalogResponse
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * [FelsApi] over Ktor. The `/v1/...` endpoints live under `baseUrl` (trailing slashes are
 * trimmed). Bearer `token` (when present) is sent as `Authorization: Bearer <token>`.
 */
class KtorFelsApi(
    private val client: HttpClient,
    baseUrl: String,
    private val json: Json = felsJson,
) : FelsApi {

    private val base = baseUrl.trimEnd('/')

    override suspend fun authChallenge(devicePubkey: String): String =
        post("/v1/auth/challenge", ChallengeReq.serializer(), ChallengeReq(devicePubkey), NonceResp.serializer()).nonce

    /**
     * No bearer token is sent, and the response is decoded straight into the AuthToken that later
     * calls pass as token.
     */
    override suspend fun authVerify(
        devicePubkey: String, platform: String, deviceId: String, nonce: String, signature: String,
    ): AuthToken =
        post(
            "/v1/auth/verify",
            VerifyReq.serializer(),
            VerifyReq(devicePubkey, platform, deviceId, nonce, signature),
            AuthToken.serializer(),
        )

    override suspend fun subscription(token: String): EntitlementSnapshot =
        get("/v1/subscription", EntitlementSnapshot.serializer(), token)

    override suspend fun requisites(token: String): PaymentRequisites =
        get("/v1/requisites", PaymentRequisites.serializer(), token)

    override suspend fun qrIntent(token: String, purpose: String): QrIntentResponse =
        post("/v1/qr/intent", IntentReq.serializer(), IntentReq(purpose), QrIntentResponse.serializer(), token)

    override suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?): QrStatusResponse =
        post(
            "/v1/qr/claim",
            ClaimReq.serializer(),
            ClaimReq(paymentCode, payerHint),
            QrStatusResponse.serializer(),
            token,
        )

    override suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse =
        get("/v1/qr/status?code=${paymentCode.encodeURLParameter()}", QrStatusResponse.serializer(), token)

    override suspend fun redeem(token: String, code: String): RedeemResponse =
        post("/v1/redeem", RedeemRequest.serializer(), RedeemRequest(code), RedeemResponse.serializer(), token)

    override suspend fun recoveryStatus(token: String): RecoveryStatusResponse =
        get("/v1/recovery/status", RecoveryStatusResponse.serializer(), token)

    override suspend fun recoveryCode(token: String): RecoveryCodeResponse =
        postEmpty("/v1/recovery/code", RecoveryCodeResponse.serializer(), token)

    override suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse =
        post(
            "/v1/recovery/claim",
            RecoveryClaimRequest.serializer(),
            RecoveryClaimRequest(code),
            RecoveryClaimResponse.serializer(),
            token,
        )

    override suspend fun linkStart(token: String): LinkStartResponse =
        postEmpty("/v1/link/start", LinkStartResponse.serializer(), token)

    override suspend fun linkStatus(token: String, code: String): LinkStatusResponse =
        post(
            "/v1/link/status",
            LinkStatusRequest.serializer(),
            LinkStatusRequest(code),
            LinkStatusResponse.serializer(),
            token,
        )

    override suspend fun devices(token: String): DevicesResponse =
        get("/v1/devices", DevicesResponse.serializer(), token)

    /**
     * The response is a top-level JSON array, decoded as a list rather than a wrapper object.
     */
    override suspend fun countries(): List<Country> =
        get("/v1/countries", ListSerializer(Country.serializer()), null)

    /**
     * This challenge is fetched with GET and authenticated, unlike authChallenge, which is an
     * unauthenticated POST. Only the nonce is returned.
     */
    override suspend fun connectChallenge(token: String): String =
        get("/v1/connect/challenge", NonceResp.serializer(), token).nonce

    override suspend fun connect(token: String, req: ConnectRequest): ConnectResponse =
        post("/v1/connect", ConnectRequest.serializer(), req, ConnectResponse.serializer(), token)

    override suspend fun connectStatus(token: String, countryCode: String): ConnectResponse =
        get("/v1/connect/status?country=${countryCode.encodeURLParameter()}", ConnectResponse.serializer(), token)

    override suspend fun disconnect(token: String, countryCode: String): DisconnectResponse =
        post(
            "/v1/disconnect",
            DisconnectRequest.serializer(),
            DisconnectRequest(countryCode),
            DisconnectResponse.serializer(),
            token,
        )

    override suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse =
        post(
            "/v1/devices/${deviceId.encodeURLParameter()}/revoke",
            RevokeDeviceRequest.serializer(),
            RevokeDeviceRequest(deviceId),
            RevokeDeviceResponse.serializer(),
            token,
        )

    override suspend fun logout(token: String): LogoutResponse =
        postEmpty("/v1/logout", LogoutResponse.serializer(), token)

    /**
     * This call is a POST with an empty body, not a GET, even though it only returns information.
     */
    override suspend fun referralInfo(token: String): ReferralInfoResponse =
        postEmpty("/v1/referral/info", ReferralInfoResponse.serializer(), token)

    override suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse =
        post(
            "/v1/referral/attach",
            AttachReferrerRequest.serializer(),
            AttachReferrerRequest(code),
            AttachReferrerResponse.serializer(),
            token,
        )

    override suspend fun storeProducts(platform: StorePlatform): StoreCatalogResponse =
        get(
            "/v1/billing/store/products?platform=${platform.name.encodeURLParameter()}",
            StoreCatalogResponse.serializer(),
            null,
        )

    override suspend fun storeVerify(token: String, req: StoreVerifyRequest): StoreVerifyResponse =
        post("/v1/billing/store/verify", StoreVerifyRequest.serializer(), req, StoreVerifyResponse.serializer(), token)

    override suspend fun appConfig(): AppConfigResponse =
        get("/v1/config", AppConfigResponse.serializer(), null)

    // ---- transport -------------------------------------------------------------------------

    private suspend fun <O> get(path: String, out: KSerializer<O>, token: String?): O {
        val resp = client.get(base + path) {
            // With a null token no Authorization header is sent at all. countries, storeProducts
            // and appConfig rely on this for their unauthenticated calls.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        return decode(resp, out)
    }

    private suspend fun <I, O> post(
        path: String, inS: KSerializer<I>, body: I, out: KSerializer<O>, token: String? = null,
    ): O {
        val resp = client.post(base + path) {
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // The body is a pre-encoded String, so the JSON content type has to be set explicitly.
            contentType(ContentType.Application.Json)
            // Encode with the client's Json and send the JSON text verbatim.
            setBody(json.encodeToString(inS, body))
        }
        return decode(resp, out)
    }

    /** POST with an empty JSON object body, for the routes that take no request fields. */
    private suspend fun <O> postEmpty(path: String, out: KSerializer<O>, token: String): O {
        val resp = client.post(base + path) {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            // The body is a literal empty JSON object rather than no body, so these routes still
            // receive valid JSON under the declared content type.
            setBody("{}")
        }
        return decode(resp, out)
    }

    private suspend fun <O> decode(resp: HttpResponse, out: KSerializer<O>): O {
        val text = resp.bodyAsText()
        // The body is read before the status check so a failed call carries the server's text in
        // FelsApiException along with the numeric status. Only a 2xx body reaches
        // decodeFromString, and a malformed success body fails there with the serializer's
        // exception.
        if (!resp.status.isSuccess()) throw FelsApiException(resp.status.value, text)
        return json.decodeFromString(out, text)
    }
}
