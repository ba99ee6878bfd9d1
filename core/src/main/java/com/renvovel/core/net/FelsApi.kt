package com.renvovel.core.net

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AccountDeleteStatusResponse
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
 * Контракт API ФЕЛС.
 */
interface FelsApi {

    /** Получить challenge для входа устройства. */
    suspend fun authChallenge(devicePubkey: String): String

    /** Проверить подпись challenge устройства и получить [AuthToken]. */
    suspend fun authVerify(
        devicePubkey: String,
        platform: String,
        deviceId: String,
        nonce: String,
        signature: String,
    ): AuthToken

    /** Текущее состояние подписки. */
    suspend fun subscription(token: String): EntitlementSnapshot

    /** Реквизиты для оплаты. */
    suspend fun requisites(token: String): PaymentRequisites

    /** QR-интент оплаты с назначением "subscription". */
    suspend fun qrIntent(token: String): QrIntentResponse = qrIntent(token, "subscription")

    /** QR-интент оплаты с заданным назначением [purpose]. */
    suspend fun qrIntent(token: String, purpose: String): QrIntentResponse

    /** Заявляет оплату по [paymentCode]; состояние платежа — в [qrStatus]. */
    suspend fun qrClaim(token: String, paymentCode: String, payerHint: String?): QrStatusResponse

    /** Статус платежа по [paymentCode]. */
    suspend fun qrStatus(token: String, paymentCode: String): QrStatusResponse

    /** Ввод промокода. */
    suspend fun redeem(token: String, code: String): RedeemResponse

    /** Состояние сценария восстановления аккаунта. */
    suspend fun recoveryStatus(token: String): RecoveryStatusResponse

    /** Выпускает код восстановления аккаунта. */
    suspend fun recoveryCode(token: String): RecoveryCodeResponse

    /** Просит перевод аккаунта на это устройство по коду. */
    suspend fun recoveryClaim(token: String, code: String): RecoveryClaimResponse

    /** Выпускает код привязки устройства. */
    suspend fun linkStart(token: String): LinkStartResponse

    /** Статус привязки по коду. */
    suspend fun linkStatus(token: String, code: String): LinkStatusResponse

    /** Запускает удаление аккаунта. */
    suspend fun accountDeleteStart(token: String): AccountDeleteStartResponse

    /** Статус удаления аккаунта. */
    suspend fun accountDeleteStatus(token: String): AccountDeleteStatusResponse

    /** Список устройств аккаунта. */
    suspend fun devices(token: String): DevicesResponse

    /** Каталог стран с серверами. */
    suspend fun countries(): List<Country>

    /** Challenge для подключения. */
    suspend fun connectChallenge(token: String): String

    /** Подключение; возвращает [ConnectResponse]. */
    suspend fun connect(token: String, req: ConnectRequest): ConnectResponse

    /** Статус подключения к стране [countryCode]. */
    suspend fun connectStatus(token: String, countryCode: String): ConnectResponse

    /** Отключение от страны [countryCode]. */
    suspend fun disconnect(token: String, countryCode: String): DisconnectResponse

    /** Отзывает устройство. */
    suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse

    /** Выход из аккаунта. */
    suspend fun logout(token: String): LogoutResponse

    /** Информация о реферальной программе. */
    suspend fun referralInfo(token: String): ReferralInfoResponse

    /** Привязывает реферера по коду. */
    suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse

    /**
     * Store catalog for [platform]. Unlike most calls here it takes no token, so, like [countries]
     * and [appConfig], it needs no [AuthToken] from [authVerify].
     */
    suspend fun storeProducts(platform: StorePlatform): StoreCatalogResponse

    /**
     * Checks a store purchase described by [req] for the account behind [token], which
     * [storeProducts] does not need.
     */
    suspend fun storeVerify(token: String, req: StoreVerifyRequest): StoreVerifyResponse

    /** Конфигурация приложения от бэкенда. */
    suspend fun appConfig(): AppConfigResponse
}
