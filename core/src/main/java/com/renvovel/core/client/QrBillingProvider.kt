package com.renvovel.core.client

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AccountDeleteStatusResponse
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.BillingChannel
import com.renvovel.core.billing.BillingProvider
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.DisconnectResponse
import com.renvovel.core.billing.EntitlementSnapshot
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PaymentRequisites
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.QrStatusResponse
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.billing.RecoveryCodeResponse
import com.renvovel.core.billing.RecoveryStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.net.FelsApi

/**
 * Billing-провайдер на QR. beginPurchase → QR-intent от backend; claim/status — отметка
 * «я перевёл» и поллинг; subscription — источник истины.
 */
class QrBillingProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
) : BillingProvider {

    override val channel = BillingChannel.QR

    override suspend fun beginPurchase(): PurchaseIntent =
        PurchaseIntent.Qr(auth.withAuth { api.qrIntent(it) })

    /** QR покупки доп-слота устройства. */
    suspend fun beginDeviceSlotPurchase(): PurchaseIntent =
        PurchaseIntent.Qr(auth.withAuth { api.qrIntent(it, "device_slot") })

    /**
     * The subscription reply is the source of truth for entitlement. Claim and status replies do
     * not replace it.
     */
    override suspend fun sync(): EntitlementSnapshot = auth.withAuth { api.subscription(it) }

    /** Реквизиты для экрана оплаты. */
    suspend fun requisites(): PaymentRequisites = auth.withAuth { api.requisites(it) }

    /**
     * payerHint may be null and is passed through as is.
     */
    suspend fun claim(paymentCode: String, payerHint: String?): QrStatusResponse =
        auth.withAuth { api.qrClaim(it, paymentCode, payerHint) }

    suspend fun status(paymentCode: String): QrStatusResponse =
        auth.withAuth { api.qrStatus(it, paymentCode) }

    suspend fun redeem(code: String): RedeemResponse = auth.withAuth { api.redeem(it, code) }

    /** Статус «резерва на потерю телефона». */
    suspend fun recoveryStatus(): RecoveryStatusResponse = auth.withAuth { api.recoveryStatus(it) }
    suspend fun recoveryCode(): RecoveryCodeResponse = auth.withAuth { api.recoveryCode(it) }

    /** Восстановление аккаунта по коду на новом телефоне: при ok возвращённый токен
     *  сразу подставляется как сессия (если поколение идентичности не сменилось). */
    suspend fun recoveryClaim(code: String): RecoveryClaimResponse {
        // The generation is read before the request, so replaceToken can tell whether the identity
        // changed while the claim was in flight.
        val issued = auth.identityGeneration()
        val reply = auth.withAuth { api.recoveryClaim(it, code) }
        // The token is installed only when it is present and ok is true. On any other reply the
        // current session stays as it was, and the reply is still returned.
        if (reply.token != null && reply.ok) auth.replaceToken(reply.token, issued)
        return reply
    }

    /** Привязка веб-оплаты. linkStart — под токеном устройства. */
    suspend fun linkStart(): LinkStartResponse =
        auth.withAuth { api.linkStart(it) }

    /** Поллинг: при confirmed возвращённый токен сразу становится сессией.
     *  Возвращает полный ответ. */
    suspend fun linkStatus(code: String): LinkStatusResponse {
        // Same ordering as recoveryClaim: capture the generation first, then poll.
        val issued = auth.identityGeneration()
        val reply = auth.withAuth { api.linkStatus(it, code) }
        // Only the exact state "confirmed" with a non-null token switches the session. Other
        // states leave it untouched, so polling can repeat safely.
        if (reply.token != null && reply.state == "confirmed") auth.replaceToken(reply.token, issued)
        return reply
    }

    /** Удаление аккаунта: запуск и статус. */
    suspend fun accountDeleteStart(): AccountDeleteStartResponse =
        auth.withAuth { api.accountDeleteStart(it) }
    suspend fun accountDeleteStatus(): AccountDeleteStatusResponse =
        auth.withAuth { api.accountDeleteStatus(it) }

    /** Список привязанных устройств и отвязка. */
    suspend fun devices(): DevicesResponse = auth.withAuth { api.devices(it) }
    suspend fun revokeDevice(deviceId: String): RevokeDeviceResponse = auth.withAuth { api.revokeDevice(it, deviceId) }

    /** Отключить VPN-доступ с указанным кодом страны. */
    suspend fun disconnect(countryCode: String): DisconnectResponse =
        auth.withAuth { api.disconnect(it, countryCode) }

    /** Инфо реферала, ручная привязка чужого кода, публичный конфиг (без авторизации). */
    suspend fun referralInfo(): ReferralInfoResponse =
        auth.withAuth { api.referralInfo(it) }
    suspend fun attachReferrer(code: String): AttachReferrerResponse =
        auth.withAuth { api.attachReferrer(it, code) }
    /**
     * This is the only call here made without withAuth, so it works before any session exists.
     */
    suspend fun appConfig(): AppConfigResponse = api.appConfig()
}
