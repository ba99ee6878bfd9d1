package com.renvovel.core.net

/**
 * The canonical server-origin string: lowercased scheme + host[:port],
 * no trailing path/slash, default ports dropped.
 */
object ServerOrigin {
    fun canonical(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        val schemeEnd = trimmed.indexOf("://")
        // Without "://" no path or port is stripped; the whole string is only lowercased.
        if (schemeEnd < 0) return trimmed.lowercase()
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        var authority = trimmed.substring(schemeEnd + 3)
        // strip any path/query/fragment — the origin is the authority only
        val cut = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (cut >= 0) authority = authority.substring(0, cut)
        authority = authority.lowercase()
        authority = when {
            scheme == "https" && authority.endsWith(":443") -> authority.removeSuffix(":443")
            scheme == "http" && authority.endsWith(":80") -> authority.removeSuffix(":80")
            else -> authority
        }
        return "$scheme://$authority"
    }
}
