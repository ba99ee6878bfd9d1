package com.renvovel.core.client

import com.renvovel.core.billing.BillingChannel
import com.renvovel.core.billing.BillingProvider
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.PurchaseIntent
import com.renvovel.core.billing.RecoveryClaimResponse
import com.renvovel.core.net.FelsApi

/**
 * QrBillingProvider — канал РФ-QR + расширяет [BillingProvider] новыми методами
 * (платёжные реквизиты, редим кода, recovery-code, multi-device linking, список devices,
 * referral, app-config).
 *
 * Все методы, кроме [appConfig], обёрнуты в [AuthManager.withAuth].
 */
class QrBillingProvider(
    private val api: FelsApi,
    private val auth: AuthManager,
) : BillingProvider {

    override val channel: BillingChannel = BillingChannel.QR

    override suspend fun beginPurchase(): PurchaseIntent {
        val q = auth.withAuth { t -> api.qrIntent(t) }
        return PurchaseIntent.Qr(q)
    }

    /** Покупка доп. устройства — отдельный план бэка (`device_slot`). */
    suspend fun beginDeviceSlotPurchase(): PurchaseIntent {
        // Same QR flow as beginPurchase, which passes no plan argument. Here "device_slot" selects
        // the extra-device plan.
        val q = auth.withAuth { t -> api.qrIntent(t, "device_slot") }
        return PurchaseIntent.Qr(q)
    }

    override suspend fun sync() = auth.withAuth { t -> api.subscription(t) }

    // ---------- QR-track ----------

    suspend fun requisites() = auth.withAuth { t -> api.requisites(t) }

    suspend fun claim(paymentCode: String, payerHint: String?) =
        auth.withAuth { t -> api.qrClaim(t, paymentCode, payerHint) }

    suspend fun status(paymentCode: String) =
        auth.withAuth { t -> api.qrStatus(t, paymentCode) }

    // ---------- Redeem codes ----------

    suspend fun redeem(code: String) =
        auth.withAuth { t -> api.redeem(t, code) }

    // ---------- Recovery ----------

    suspend fun recoveryStatus() = auth.withAuth { t -> api.recoveryStatus(t) }

    suspend fun recoveryCode() = auth.withAuth { t -> api.recoveryCode(t) }

    /** Восстановление по recovery-коду: при успехе бэк возвращает новый токен,
     *  и AuthManager замещает им текущий. */
    suspend fun recoveryClaim(code: String): RecoveryClaimResponse {
        // The claim is authorised with the current token. The replacement below happens only after
        // withAuth has returned.
        val r = auth.withAuth { t -> api.recoveryClaim(t, code) }
        // A token counts only when ok is true, so a failed claim never replaces the current token.
        // The response is returned either way, so the caller still sees the failure.
        val newToken = r.token?.takeIf { r.ok }
        if (newToken != null) auth.replaceToken(newToken)
        return r
    }

    // ---------- Device-linking ----------

    suspend fun linkStart() = auth.withAuth { t -> api.linkStart(t) }

    /** После подтверждения привязки (`confirmed`) выданный бэком токен замещает текущий. */
    suspend fun linkStatus(code: String): LinkStatusResponse {
        val r = auth.withAuth { t -> api.linkStatus(t, code) }
        // Any state other than "confirmed" leaves the current token in place, so this can be
        // called repeatedly while the link is still unresolved.
        val newToken = r.token?.takeIf { r.state == "confirmed" }
        if (newToken != null) auth.replaceToken(newToken)
        return r
    }

    // ---------- Devices ----------

    suspend fun devices() = auth.withAuth { t -> api.devices(t) }

    suspend fun revokeDevice(deviceId: String) = auth.withAuth { t -> api.revokeDevice(t, deviceId) }

    // ---------- VPN control ----------

    suspend fun disconnect(countryCode: String) = auth.withAuth { t -> api.disconnect(t, countryCode) }

    // ---------- Referral ----------

    suspend fun referralInfo() = auth.withAuth { t -> api.referralInfo(t) }

    suspend fun attachReferrer(code: String) = auth.withAuth { t -> api.attachReferrer(t, code) }

    // ---------- App config ----------

    suspend fun appConfig() = api.appConfig()
}
