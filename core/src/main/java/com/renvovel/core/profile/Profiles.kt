package com.renvovel.core.profile

import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop

/**
 * Fixed server profile.  The server public key and endpoint are baked in;
 * the client private key and address are supplied by the caller.
 */
object Profiles {

    // ── Server ────────────────────────────────────────────────────────────────
    const val SERVER_ENDPOINT   = "203.0.113.10"
    const val SERVER_PORT       = 51821
    const val SERVER_PUBLIC_KEY = "rqLrUI98OdJyFhJ3lA5rchB0DvzwYqftPCUb3HIMVGk="

    const val DEFAULT_ADDRESS   = "10.8.0.10/32"

    /**
     * Builds the tunnel for the user's own interface credentials.
     * [clientPrivateKey] may be a full `.conf` text (only `PrivateKey = …` is
     * taken) or a bare key; [clientAddress] is a bare IP or CIDR and is
     * normalized to `host/32` when it parses as IPv4.
     */
    fun moscow(clientPrivateKey: String, clientAddress: String) = Profile(
        id    = "moscow-awg",
        name  = "Москва → Финляндия (AWG)",
        hops  = listOf(
            ServerHop.AmneziaWg(
                tag               = "awg-moscow",
                endpoint          = SERVER_ENDPOINT,
                port              = SERVER_PORT,
                serverPublicKey   = SERVER_PUBLIC_KEY,
                clientPrivateKey  = extractPrivateKey(clientPrivateKey),
                clientAddresses   = listOf(normalizeAddress(clientAddress)),
                allowedIps        = listOf("0.0.0.0/0"),
                persistentKeepalive = 25,
                mtu               = 1340,
                obfuscation       = AwgObfuscation(
                    jc = 4, jmin = 40, jmax = 70,
                    s1 = 50, s2 = 100,
                    h1 = 1106807147L, h2 = 1284322568L,
                    h3 = 2147483646L, h4 = 2147483645L,
                ),
            )
        ),
        dns   = listOf("1.1.1.1", "8.8.8.8"),
    )

    /**
     * find scans anywhere in the text, so surrounding words are tolerated. The \b anchors stop a
     * match from starting or ending inside a longer digit run, so 1234.5.6.7 does not yield
     * 234.5.6.7.
     */
    private val IPV4_CIDR_RE = Regex("""\b(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})\b(?:/(\d{1,2}))?""")

    /** Drops Unicode format characters (zero-width marks, LRM/RLM and the
     *  like) that print nothing but break regex matching. */
    private fun stripFormat(s: String): String =
        s.filterNot { it.category == CharCategory.FORMAT }

    /**
     * The host octets of an IPv4 address field, canonically
     * (`010.010.003.021` → `10.10.3.21`), or null if anything isn't
     * exactly four 0..255 octets plus an optional 0..32 prefix.
     */
    private fun addressHost(raw: String): String? {
        // A .conf block yields its Address value; anything else is scanned as is.
        val src = extractAddress(raw) ?: raw
        val m = IPV4_CIDR_RE.find(stripFormat(src)) ?: return null
        val octets = (1..4).map { m.groupValues[it] }
        // An octet that is not a number gives null, and null != false rejects it, as does anything
        // above 255. With at most three digits, toInt cannot overflow.
        if (octets.any { it.toIntOrNull()?.let { n -> n !in 0..255 } != false }) return null
        val prefix = m.groupValues[5]
        // A missing prefix is an empty group and passes. A present one must be 0..32, so /33 is
        // rejected.
        if (prefix.isNotEmpty() && prefix.toIntOrNull()?.let { it in 0..32 } != true) return null
        // Re-printing each octet as an integer drops leading zeros.
        return octets.joinToString(".") { it.toInt().toString() }
    }

    /** True for an IPv4 address: `a.b.c.d` or `a.b.c.d/prefix`. */
    fun isValidAddress(addr: String): Boolean = addressHost(addr) != null

    /**
     * Force [addr] to a host route `host/32`. [addr] may be a bare IP (we add
     * /32) or an existing CIDR (we keep only the host, drop the network mask).
     * Unparseable input is returned trimmed.
     */
    fun normalizeAddress(addr: String): String =
        addressHost(addr)?.let { "$it/32" } ?: addr.trim()

    // A real WireGuard key line: base64(32 bytes) → 43 chars + a single '=' pad.
    private val WG_KEY_RE = Regex("""^[A-Za-z0-9+/]{43}=$""")

    /**
     * True if the cleaned private-key value has exactly the shape of a
     * WireGuard key (43×base64 + 1 '=').
     */
    fun isValidKey(key: String): Boolean =
        WG_KEY_RE.matches(extractPrivateKey(key))

    /** Display helper: the length of the extractPrivateKey-cleaned key. */
    fun cleanKeyLength(raw: String): Int = extractPrivateKey(raw).length

    // Base64 alphabet plus the '=' pad.
    private val B64_CHARS: HashSet<Char> =
        (('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('+', '/', '=')).toHashSet()

    /**
     * Extract the value of the `PrivateKey = ...` line out of a full `.conf`
     * dump if [raw] looks like one, otherwise use the raw value. Format
     * characters are stripped and anything outside the base64 key alphabet
     * is dropped. No validation here; use [isValidKey] for that.
     */
    fun extractPrivateKey(raw: String): String {
        // Stripping comes first because a zero-width mark before "PrivateKey" would defeat
        // startsWith.
        val cleaned = stripFormat(raw)
        // drop(10) skips the length of "PrivateKey", so only a line whose next non-space character
        // is '=' counts. A line like PrivateKeyX = … is ignored.
        val keyLine = cleaned.lineSequence()
            .map { it.trimStart() }
            .firstOrNull { it.startsWith("PrivateKey", ignoreCase = true) &&
                          it.drop(10).trimStart().startsWith("=") }
        // Splitting at the first '=' keeps the key's own trailing '=' pad.
        val fromConf = keyLine?.substringAfter('=')
        // Without a PrivateKey line the whole text is filtered, so a pasted bare key loses spaces,
        // quotes and line breaks but keeps its '=' characters.
        return (fromConf ?: cleaned).filter { it in B64_CHARS }
    }

    /**
     * Extract the first `Address = …` value out of a `.conf` dump, or null if
     * there is none or it is blank. A CIDR suffix is left as is.
     */
    fun extractAddress(raw: String): String? {
        val line = stripFormat(raw).lineSequence()
            .map { it.trimStart() }
            .firstOrNull {
                // drop(7) skips the length of "Address" with the same '=' rule as PrivateKey.
                it.startsWith("Address", ignoreCase = true) &&
                it.drop(7).trimStart().startsWith("=")
            } ?: return null
        // `Address = a, b` lists several addresses; only the first is taken.
        return line.substringAfter('=').trim().substringBefore(',').trim()
            .ifBlank { null }
    }

    /**
     * True if [raw] is plausibly a full WireGuard `.conf` dump: it mentions
     * `[Interface]` or `PrivateKey`, case-insensitively.
     */
    fun looksLikeConf(raw: String): Boolean =
        stripFormat(raw).let { it.contains("[Interface]", ignoreCase = true)
            || it.contains("PrivateKey", ignoreCase = true) }
}
