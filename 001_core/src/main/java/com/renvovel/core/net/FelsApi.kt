package com.renvovel.core.net

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.ConnectRequest
import com.renvovel.core.billing.ConnectResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.LogoutResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.QrIntentResponse
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.StoreCatalogResponse
import com.renvovel.core.billing.StorePlatform
import com.renvovel.core.billing.StoreVerifyRequest
import com.renvovel.core.billing.StoreVerifyResponse

/**
 * Client for the VPN service API.
 */
interface FelsApi {
    /**
     * Needs no token, only the device public key. authVerify later sends that same key together
     * with a nonce and a signature.
     */
    suspend fun authChallenge(devicePubkey: String): String

    suspend fun authVerify(
        devicePubkey: String,
        platform: String,
        deviceId: String,
        nonce: String,
        signature: String,
    ): AuthToken

    suspend fun subscription(token: String): EntitlementSnapshot

    suspend fun requisites(token: String): PaymentRequisites

    /** Creates a QR payment intent for a subscription purchase. */
    suspend fun qrIntent(token: String): QrIntentResponse = qrIntent(token, "subscription")

    /**
     * The one-argument overload always passes "subscription", so any other purpose has to come
     * through here.
     */
    suspend fun qrIntent(token: String, purpose: String): QrIntentResponse

    /**
     * payerHint is nullable, so a claim can be made without a hint.
     */
    suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?): QrStatusResponse

    suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse

    suspend fun redeem(token: String, code: String): RedeemResponse

    suspend fun recoveryStatus(token: String): RecoveryStatusResponse

    suspend fun recoveryCode(token: String): RecoveryCodeResponse

    suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse

    suspend fun linkStart(token: String): LinkStartResponse

    suspend fun linkStatus(token: String, code: String): LinkStatusResponse

    suspend fun devices(token: String): DevicesResponse

    /**
     * Takes no token, so the country list can be fetched before authentication.
     */
    suspend fun countries(): List<Country>

    suspend fun connectChallenge(token: String): String

    suspend fun connect(token: String, req: ConnectRequest): ConnectResponse

    /**
     * Connection state is keyed by country code, so status and disconnect each target one
     * country's connection.
     */
    suspend fun connectStatus(token: String, countryCode: String): ConnectResponse

    suspend fun disconnect(token: String, countryCode: String): DisconnectResponse

    suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse

    suspend fun logout(token: String): LogoutResponse

    suspend fun referralInfo(token: String): ReferralInfoResponse

    suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse

    suspend fun storeProducts(platform: StorePlatform): StoreCatalogResponse

    suspend fun storeVerify(token: String, req: StoreVerifyRequest): StoreVerifyResponse

    /**
     * Takes no token, like countries and storeProducts, so it can be called before sign-in.
     */
    suspend fun appConfig(): AppConfigResponse
}
