/*
 * Implements FelsApi as plain HTTP calls on a Ktor client, one endpoint under the base URL per
 * method. Every public method goes through one of three private builders: get, post (with a JSON
 * body) or postEmpty (body "{}"). Each builder sends the request and hands the response to decode,
 * which uses decodeBody. A call that passes a token adds the Bearer header, and passing null
 * leaves the header out. A non-2xx status throws FelsApiException unless the call sets
 * typedOnError, in which case a body that decodes as the response type is returned instead.
 */
package com.renvovel.core.net

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AccountDeleteStatusResponse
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
import com.renvovel.core.billing.QrClaimRequest
import com.renvovel.core.billing.QrIntentRequest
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
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * [FelsApi] over Ktor client. Authorized calls attach
 * `Authorization: Bearer <token>`.
 */
class KtorFelsApi(
    private val client: HttpClient,
    baseUrl: String,
    private val json: Json = FelsJson,
) : FelsApi {

    private val base = baseUrl.trimEnd('/')

    /**
     * First half of sign-in, sent without a token; only the nonce string is returned, since its
     * wrapper class is private here. The caller signs that nonce and passes it back to authVerify.
     */
    override suspend fun authChallenge(devicePubkey: String): String =
        post("/v1/auth/challenge", ChallengeReq.serializer(), ChallengeReq(devicePubkey), NonceResp.serializer()).nonce

    /**
     * Arguments map to VerifyReq by position, so their order must match that class's constructor;
     * no Authorization header is sent.
     */
    override suspend fun authVerify(
        devicePubkey: String, platform: String, deviceId: String, nonce: String, signature: String,
    ): AuthToken =
        post("/v1/auth/verify", VerifyReq.serializer(),
            VerifyReq(devicePubkey, platform, deviceId, nonce, signature), AuthToken.serializer())

    override suspend fun subscription(token: String): EntitlementSnapshot =
        get("/v1/subscription", EntitlementSnapshot.serializer(), token)

    override suspend fun requisites(token: String): PaymentRequisites =
        get("/v1/requisites", PaymentRequisites.serializer(), token)

    override suspend fun qrIntent(token: String, purpose: String): QrIntentResponse =
        post("/v1/qr/intent", QrIntentRequest.serializer(), QrIntentRequest(purpose), QrIntentResponse.serializer(), token)

    override suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?): QrStatusResponse =
        post("/v1/qr/claim", QrClaimRequest.serializer(), QrClaimRequest(paymentCode, payerHint),
            QrStatusResponse.serializer(), token)

    /**
     * The code is URL-encoded, so characters such as "&" or "=" stay inside the query value: "A&B"
     * is sent as "A%26B".
     */
    override suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse =
        get("/v1/qr/status?code=${paymentCode.encodeURLParameter()}", QrStatusResponse.serializer(), token)

    override suspend fun redeem(token: String, code: String): RedeemResponse =
        post("/v1/redeem", RedeemRequest.serializer(), RedeemRequest(code), RedeemResponse.serializer(), token)

    override suspend fun recoveryStatus(token: String): RecoveryStatusResponse =
        get("/v1/recovery/status", RecoveryStatusResponse.serializer(), token)

    /**
     * Sends an empty JSON object, not an empty body, with the bearer token.
     */
    override suspend fun recoveryCode(token: String): RecoveryCodeResponse =
        postEmpty("/v1/recovery/code", RecoveryCodeResponse.serializer(), token)

    override suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse =
        post("/v1/recovery/claim", RecoveryClaimRequest.serializer(), RecoveryClaimRequest(code),
            RecoveryClaimResponse.serializer(), token)

    override suspend fun linkStart(token: String): LinkStartResponse =
        postEmpty("/v1/link/start", LinkStartResponse.serializer(), token)

    override suspend fun linkStatus(token: String, code: String): LinkStatusResponse =
        post("/v1/link/status", LinkStatusRequest.serializer(), LinkStatusRequest(code),
            LinkStatusResponse.serializer(), token)

    override suspend fun accountDeleteStart(token: String): AccountDeleteStartResponse =
        postEmpty("/v1/account/delete/start", AccountDeleteStartResponse.serializer(), token)

    /**
     * Although it only reads a status, this is a POST with "{}" and not a GET.
     */
    override suspend fun accountDeleteStatus(token: String): AccountDeleteStatusResponse =
        postEmpty("/v1/account/delete/status", AccountDeleteStatusResponse.serializer(), token)

    override suspend fun devices(token: String): DevicesResponse =
        get("/v1/devices", DevicesResponse.serializer(), token)

    /**
     * Sent without a token, and the top-level JSON array is decoded with a list serializer.
     */
    override suspend fun countries(): List<Country> =
        get("/v1/countries", ListSerializer(Country.serializer()), null)

    /**
     * The nonce comes back wrapped in NonceResp and is unwrapped here.
     */
    override suspend fun connectChallenge(token: String): String =
        get("/v1/connect/challenge", NonceResp.serializer(), token).nonce

    override suspend fun connect(token: String, req: ConnectRequest): ConnectResponse =
        // Non-success responses still carry a typed ConnectResponse body, so decode it rather than throw.
        post("/v1/connect", ConnectRequest.serializer(), req, ConnectResponse.serializer(), token, typedOnError = true)

    /**
     * Like connect, a non-2xx reply whose body decodes as ConnectResponse is returned. A reply
     * that does not decode still throws FelsApiException.
     */
    override suspend fun connectStatus(token: String, countryCode: String): ConnectResponse =
        get("/v1/connect/status?country=${countryCode.encodeURLParameter()}",
            ConnectResponse.serializer(), token, typedOnError = true)

    /**
     * Not typedOnError, so any non-2xx status throws even if the body is a DisconnectResponse.
     */
    override suspend fun disconnect(token: String, countryCode: String): DisconnectResponse =
        post("/v1/disconnect", DisconnectRequest.serializer(), DisconnectRequest(countryCode),
            DisconnectResponse.serializer(), token)

    /**
     * The device id is sent twice: URL-encoded in the path and raw in the JSON body.
     */
    override suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse =
        post("/v1/devices/${deviceId.encodeURLParameter()}/revoke", RevokeDeviceRequest.serializer(),
            RevokeDeviceRequest(deviceId), RevokeDeviceResponse.serializer(), token)

    override suspend fun logout(token: String): LogoutResponse =
        postEmpty("/v1/logout", LogoutResponse.serializer(), token)

    override suspend fun referralInfo(token: String): ReferralInfoResponse =
        postEmpty("/v1/referral/info", ReferralInfoResponse.serializer(), token)

    override suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse =
        post("/v1/referral/attach", AttachReferrerRequest.serializer(), AttachReferrerRequest(code),
            AttachReferrerResponse.serializer(), token)

    /**
     * The query uses the enum constant's name as written, e.g. GOOGLE_PLAY.
     */
    override suspend fun storeProducts(platform: StorePlatform): StoreCatalogResponse =
        // Public endpoint: sent without Authorization.
        get("/v1/billing/store/products?platform=${platform.name.encodeURLParameter()}",
            StoreCatalogResponse.serializer(), token = null)

    override suspend fun storeVerify(token: String, req: StoreVerifyRequest): StoreVerifyResponse =
        post("/v1/billing/store/verify", StoreVerifyRequest.serializer(), req, StoreVerifyResponse.serializer(), token)

    /**
     * Public like storeProducts, with no Authorization header.
     */
    override suspend fun appConfig(): AppConfigResponse =
        get("/v1/config", AppConfigResponse.serializer(), token = null)

    /**
     * Sends no body and no Content-Type. typedOnError is passed straight through to decode.
     */
    private suspend fun <O> get(
        path: String, out: KSerializer<O>, token: String?, typedOnError: Boolean = false,
    ): O {
        val resp = client.request {
            url(base + path)
            // A null token means the header is not added at all.
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            method = HttpMethod.Get
        }
        return decode(resp, out, typedOnError)
    }

    /**
     * The body is encoded with this instance's json. With the default FelsJson, default values are
     * written and null fields are left out.
     */
    private suspend fun <I, O> post(
        path: String, inS: KSerializer<I>, body: I, out: KSerializer<O>,
        token: String? = null, typedOnError: Boolean = false,
    ): O {
        val resp = client.request {
            url(base + path)
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            // Set explicitly because setBody gets a pre-encoded String rather than an object.
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(inS, body))
            method = HttpMethod.Post
        }
        return decode(resp, out, typedOnError)
    }

    /**
     * The token is non-null here, so every call through this builder is authorized. It never uses
     * typedOnError, so any non-2xx reply throws.
     */
    private suspend fun <O> postEmpty(path: String, out: KSerializer<O>, token: String): O {
        val resp = client.request {
            url(base + path)
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody("{}")
            method = HttpMethod.Post
        }
        return decode(resp, out)
    }

    /**
     * The whole body is read as text before the status is checked, so a failed call's body ends up
     * in FelsApiException.bodyText. isSuccess covers 2xx only. For example, a 403 on subscription
     * throws, while a 403 on connect with a ConnectResponse body is returned.
     */
    private suspend fun <O> decode(resp: HttpResponse, out: KSerializer<O>, typedOnError: Boolean = false): O =
        decodeBody(resp.status.value, resp.status.isSuccess(), resp.bodyAsText(), out, json, typedOnError)
}

/**
 * The property name is the JSON key the challenge endpoint reads.
 */
@Serializable
private data class ChallengeReq(val devicePubkey: String)

/**
 * Only nonce is read. Other keys in the reply are skipped when json ignores unknown keys, as the
 * default FelsJson does.
 */
@Serializable private data class NonceResp(val nonce: String)
