/*
 * Maps backend reason codes for failed connect and device-link attempts to Russian user messages.
 * The two maps handle codes they do not know in different ways.
 */
package com.renvovel.core.billing

/**
 * no_entitlement and expired get the same message. An unrecognised code is returned unchanged, so
 * the raw code can reach the user.
 */
fun connectReasonRu(reason: String): String {
    return when(reason) {
        "no_entitlement" -> "подписка неактивна — оформите её"
        "expired" -> "подписка неактивна — оформите её"
        "device_limit" -> "занято максимальное число устройств. Отвяжите лишнее в личном кабинете"
        "no_capacity" -> "нет свободных мест в стране — попробуйте позже"
        "provision_timeout" -> "сервер не ответил вовремя — попробуйте ещё раз"
        "country_disabled" -> "страна временно недоступна"
        else -> reason
    }
}

/**
 * Unlike connectReasonRu, an unknown code falls back to a generic contact-support text. expired
 * and not_found share one message.
 */
fun linkFailureRu(reason: String): String {
    return when(reason) {
        "device_has_account" -> "Устройство уже привязано к другому аккаунту. Войдите в тот аккаунт или отвяжите его там."
        "already_used" -> "Этот код уже использован. Нажмите «Добавить устройство» ещё раз."
        "expired", "not_found" -> "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
        "both_have_subscription" -> "И на этом устройстве, и в аккаунте есть оплаченная подписка. Напишите в поддержку — объединим вручную, ничего не потеряв."
        "device_limit" -> "На подписке занято максимальное число устройств. Отвяжите ненужное в личном кабинете и попробуйте снова."
        "blocked" -> "Аккаунт заблокирован — напишите в поддержку."
        else -> "Подтвердить привязку не удалось. Напишите в поддержку, если повторится."
    }
}
