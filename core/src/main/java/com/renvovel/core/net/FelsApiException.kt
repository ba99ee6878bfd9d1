/*
 * Unchecked exception carrying an HTTP status and response body, both shown in its message.
 */
package com.renvovel.core.net

class FelsApiException(
    val status: Int,
    val bodyText: String,
) : RuntimeException("HTTP $status: $bodyText")
