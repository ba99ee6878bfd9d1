@file:JvmName("FelsApiKt")

package com.renvovel.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Json для ответов API: неизвестные поля игнорируются, значения по умолчанию кодируются,
 * null-поля не пишутся.
 */
val FelsJson: Json =
    Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

/**
 * typedOnError — при неуспешном статусе сначала пытается декодировать тело в тип ответа;
 * если не вышло, бросает [FelsApiException].
 */
fun <O> decodeBody(
    status: Int,
    success: Boolean,
    text: String,
    out: KSerializer<O>,
    json: Json,
    typedOnError: Boolean,
): O {
    // Error bodies that still fit [out] are returned as results; otherwise the decode error is
    // swallowed.
    if (!success && typedOnError) {
        runCatching { json.decodeFromString(out, text) }.getOrNull()?.let { return it }
    }
    if (!success) {
        throw FelsApiException(status = status, bodyText = text)
    }
    // On success, a malformed body throws a serialization exception, not [FelsApiException].
    return json.decodeFromString(out, text)
}
