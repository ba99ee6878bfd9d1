/*
 * Fixes how Profiles cleans pasted WireGuard input. The private key is pulled from a conf or from
 * a messy paste. The address is reduced to one IPv4 host route, or returned trimmed and unchanged
 * when it cannot be parsed.
 */
package com.renvovel.core

import com.renvovel.core.profile.Profiles
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProfilesTest {
    private val key = "rqLrUI98OdJyFhJ3lA5rchB0DvzwYqftPCUb3HIMVGk="

    @Test
    fun `the key is taken from a conf or a messy paste, zero-width marks dropped`() {
        assertEquals(key, Profiles.extractPrivateKey("\u200B[Interface]\n  privatekey=\u200E$key\nAddress=10.0.0.1"))
        // The key here is split by a space and wrapped in quotes, and it still comes back whole,
        // so quotes and inner spaces are removed.
        assertEquals(key, Profiles.extractPrivateKey(" \"${key.substring(0, 20)} ${key.substring(20)}\"\n"))
        // A PrivateKeyX line is not the key, so the whole text is filtered instead.
        assertFalse(Profiles.isValidKey("PrivateKeyX = $key"))
        assertFalse(Profiles.isValidKey(key.dropLast(1)))
        assertFalse(Profiles.looksLikeConf(key))
    }

    @Test
    fun `the address is normalized to a host route or refused`() {
        assertEquals("10.10.3.21/32", Profiles.normalizeAddress("010.010.003.021/24"))
        assertEquals("10.8.0.9/32", Profiles.normalizeAddress("\u200E10.8.0.9"))
        assertEquals("10.8.0.2/32", Profiles.normalizeAddress("[Interface]\nAddress = 10.8.0.2/24, 10.9.0.2/24"))
        assertTrue(Profiles.isValidAddress("10.0.0.1/0"))
        assertFalse(Profiles.isValidAddress("10.0.0.256"))
        assertFalse(Profiles.isValidAddress("10.0.0.1/33"))
        assertFalse(Profiles.isValidAddress("1234.5.6.7"))
        assertEquals("not an ip", Profiles.normalizeAddress(" not an ip "))
        assertNull(Profiles.extractAddress("[Interface]\nAddress = \n"))
    }
}
