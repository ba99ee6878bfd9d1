/*
 * Tests of pure helpers: byte and speed formatting, latency quality labels, origin
 * canonicalization, the text of signed auth and connect messages, and the fallback texts for
 * reasons. None of them needs a backend.
 */
package com.renvovel.core

import com.renvovel.core.billing.connectReasonRu
import com.renvovel.core.billing.linkFailureRu
import com.renvovel.core.net.AuthProtocol
import com.renvovel.core.net.ServerOrigin
import com.renvovel.core.stats.ConnStats
import kotlin.test.Test
import kotlin.test.assertEquals

class HelpersTest {
    @Test
    fun `units are decimal and truncated, quality follows the latency thresholds`() {
        // 1_999_999 bytes is 1.999999 decimal MB, which is truncated to 1.9 rather than rounded to
        // 2.0. A negative count prints as 0.
        assertEquals("1.9 МБ", ConnStats.humanBytes(1_999_999))
        assertEquals("1.0 КБ/с", ConnStats.humanSpeed(1_000))
        assertEquals("0 Б", ConnStats.humanBytes(-5))
        // Values on both sides of each threshold. Below 0 is no response with 0 bars, under 120
        // gives 4 bars, under 250 gives 3, under 500 gives 2, and 500 or more gives 1.
        val verdicts = listOf(-1L, 0L, 119L, 120L, 249L, 250L, 499L, 500L).map { ConnStats.quality(it) to ConnStats.qualityBars(it) }
        assertEquals(listOf("нет отклика" to 0, "отличное" to 4, "отличное" to 4, "хорошее" to 3, "хорошее" to 3,
            "среднее" to 2, "среднее" to 2, "слабое" to 1), verdicts)
    }

    @Test
    fun `canonical origin`() {
        // Whitespace, scheme and host case, a default port, the path, the query and the fragment
        // are dropped. A non-default port such as 8080, or 80 under https, is kept.
        assertEquals("https://api.example.com", ServerOrigin.canonical(" HTTPS://Api.Example.com:443/v1/?x#y "))
        assertEquals("http://h", ServerOrigin.canonical("http://h:80/"))
        assertEquals("http://h:8080", ServerOrigin.canonical("http://H:8080/path"))
        assertEquals("https://h:80", ServerOrigin.canonical("https://h:80"))
        // Without a scheme, the input is only lowercased with its path kept, and a bare slash
        // becomes the empty string.
        assertEquals("h/path", ServerOrigin.canonical("H/Path"))
        assertEquals("", ServerOrigin.canonical(" / "))
    }

    @Test
    fun `signed messages are tagged lines of origin, nonce and key`() {
        assertEquals("felsvpn-auth-v1\nhttps://h\nn1", AuthProtocol.authMessage("https://h", "n1"))
        // The connect message adds the key as a fourth line after origin and nonce.
        assertEquals("felsvpn-connect-v1\nhttps://h\nn1\nwg=", AuthProtocol.connectMessage("https://h", "n1", "wg="))
    }

    @Test
    fun `unknown reasons fall back`() {
        assertEquals("something_new", connectReasonRu("something_new"))
        // expired shares the text of no_entitlement. An unknown connect reason is returned as is,
        // and an unknown link failure gets a generic text.
        assertEquals(connectReasonRu("no_entitlement"), connectReasonRu("expired"))
        assertEquals("Подтвердить привязку не удалось. Напишите в поддержку, если повторится.", linkFailureRu("something_new"))
    }
}
