/*
 * Turns a Profile into a JSON proxy configuration: build assembles a JsonObject, and
 * buildJsonString prints it as indented text. Hops are converted first. AmneziaWG hops become
 * endpoints and VLESS hops become outbounds, and each hop is chained to the next one by tag. That
 * makes the first hop's tag both the route's final and the detour for profile DNS. When ruDirect
 * is on and the profile doesn't force a full tunnel, the same domain matchers feed a DNS rule and
 * a route rule, plus a local geoip rule set when a path is given. The object holds only immutable
 * lists and helpers with no state, so calls need no particular order.
 */
package com.renvovel.core.config

import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SingBoxConfigBuilder {

    /**
     * Shared encoder for buildJsonString; two-space pretty printing makes the output readable by
     * hand.
     */
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        encodeDefaults = true
    }

    // Российские доменные зоны, включая .рф в punycode и в Unicode.
    private val RU_SUFFIXES = listOf(".ru", ".su", ".xn--p1ai", ".\u0440\u0444")

    /** Домены Касперского. */
    private val KASPERSKY_DOMAINS = listOf(
        "kaspersky.com", "kaspersky-labs.com", "kasperskycontenthub.com",
    )

    /**
     * Отдельные домены, идущие напрямую при RU-прямом режиме: точно и с точкой.
     */
    private val RU_DIRECT_DOMAINS = listOf("i.moscow", "diep.io") + KASPERSKY_DOMAINS

    /**
     * Default for directDnsServer; it is written as the server of the udp dns-direct entry unless
     * the caller passes another value.
     */
    const val DEFAULT_DIRECT_DNS = "77.88.8.8"

    /** Значение directDnsServer для системного резолвера. */
    const val DIRECT_DNS_LOCAL = "local"

    /**
     * Passes every argument unchanged to build and encodes the result as indented JSON text, so it
     * throws the same exception as build for a profile without hops.
     */
    fun buildJsonString(
        profile: Profile,
        socksPort: Int? = null,
        clashController: String? = null,
        clashSecret: String? = null,
        ruDirect: Boolean = false,
        geoipRuPath: String? = null,
        cachePath: String? = null,
        directDnsServer: String = DEFAULT_DIRECT_DNS,
        ruDnsServer: String = "dns-direct",
    ): String = json.encodeToString(
        JsonObject.serializer(),
        build(
            profile, socksPort, clashController, clashSecret,
            ruDirect, geoipRuPath, cachePath, directDnsServer, ruDnsServer,
        ),
    )

    /**
     * Writes the top-level keys in a fixed order: log, dns, inbounds, outbounds, endpoints, route,
     * experimental. A null socksPort selects a tun inbound, a null clashController leaves
     * clash_api empty, and a null geoipRuPath skips the geoip rule and rule set.
     */
    fun build(
        profile: Profile,
        socksPort: Int? = null,
        clashController: String? = null,
        clashSecret: String? = null,
        ruDirect: Boolean = false,
        geoipRuPath: String? = null,
        cachePath: String? = null,
        directDnsServer: String = DEFAULT_DIRECT_DNS,
        ruDnsServer: String = "dns-direct",
    ): JsonObject {
        // An empty hop list fails here with IllegalArgumentException, because entryTag and the
        // route's final both need a first hop.
        require(profile.hops.isNotEmpty()) { "Профиль без хопов" }
        val entryTag = profile.hops.first().tag
        // forceFullTunnel отключает прямой RU-трафик.
        val effectiveRuDirect = ruDirect && !profile.forceFullTunnel

        // Both lists are filled before the JSON is built, because outbounds and endpoints are
        // written as separate arrays.
        val endpoints = mutableListOf<JsonObject>()
        val proxyOutbounds = mutableListOf<JsonObject>()

        // With hops [A, B, C], A detours through B, B through C, and C gets null, so C has no
        // detour key and dials its server itself. The device's outer connection therefore goes to
        // C, and A's server makes the final connection.
        profile.hops.forEachIndexed { i, hop ->
            // Каждый хоп кроме последнего — через следующий.
            val detour = profile.hops.getOrNull(i + 1)?.tag
            // Each hop lands in the list for its kind in profile order; detours refer to tags
            // only, so one chain may mix both kinds.
            when (hop) {
                is ServerHop.AmneziaWg -> endpoints.add(awgEndpoint(hop, detour))
                is ServerHop.Vless -> proxyOutbounds.add(vlessOutbound(hop, detour))
            }
        }

        return buildJsonObject {
            put("log", buildJsonObject {
                put("level", "info")
                put("timestamp", true)
            })

            // DNS-серверы профиля идут через первый хоп.
            put("dns", buildJsonObject {
                putJsonArray("servers") {
                    // Profile DNS entries get tags in list order: two entries become dns-0 and
                    // dns-1, and final then picks dns-0.
                    profile.dns.forEachIndexed { i, d ->
                        addJsonObject {
                            put("tag", "dns-$i")
                            put("type", "udp")
                            put("server", d)
                            // Profile DNS queries leave through the first hop and so travel the
                            // whole chain.
                            put("detour", entryTag)
                        }
                    }
                    // Прямой DNS: системный резолвер либо UDP-сервер по адресу.
                    addJsonObject {
                        put("tag", "dns-direct")
                        // Only the exact string "local" picks the system resolver; any other
                        // value, a hostname included, is written unchanged as a UDP server.
                        if (directDnsServer == DIRECT_DNS_LOCAL) {
                            put("type", "local")
                        } else {
                            put("type", "udp")
                            put("server", directDnsServer)
                        }
                    }
                }
                // В RU-прямом режиме RU-домены резолвятся через ruDnsServer.
                if (effectiveRuDirect) {
                    // Uses the same matchers as the RU route rule below, so a name sent direct is
                    // also resolved through ruDnsServer, which defaults to dns-direct.
                    putJsonArray("rules") {
                        addJsonObject {
                            putRuDirectMatchers()
                            put("server", ruDnsServer)
                        }
                    }
                }
                // dns-0 exists only when profile.dns has an entry; without one, dns-direct is final.
                put("final", if (profile.dns.isEmpty()) "dns-direct" else "dns-0")
                // Only IPv4 answers are requested, which fits the route rule that rejects IPv6.
                put("strategy", "ipv4_only")
            })

            // Inbound: mixed SOCKS при заданном порте, иначе tun.
            putJsonArray("inbounds") {
                // A SOCKS port replaces the tun inbound entirely and listens on loopback only; the
                // tunnel's mtu, addresses and route flags then go unused.
                if (socksPort != null) {
                    addJsonObject {
                        put("type", "mixed")
                        put("tag", "in-socks")
                        put("listen", "127.0.0.1")
                        put("listen_port", socksPort)
                    }
                } else {
                    addJsonObject {
                        put("type", "tun")
                        put("tag", "tun-in")
                        put("mtu", profile.tunnel.mtu)
                        putJsonArray("address") {
                            add(profile.tunnel.ipv4)
                            profile.tunnel.ipv6?.let { add(it) }
                        }
                        put("auto_route", profile.tunnel.autoRoute)
                        put("strict_route", profile.tunnel.strictRoute)
                        put("stack", profile.tunnel.stack)
                    }
                }
            }

            // The direct outbound is always first and is the target of every bypass rule; VLESS
            // hops follow in profile order.
            putJsonArray("outbounds") {
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
                proxyOutbounds.forEach { add(it) }
            }

            // Holds the AWG hops, and stays an empty array when the profile has none.
            putJsonArray("endpoints") {
                endpoints.forEach { add(it) }
            }

            put("route", buildJsonObject {
                putJsonArray("rules") {
                    // Rules are tried in order. Sniffing runs first so later domain matchers can
                    // see the connection's domain. DNS packets are then taken by hijack-dns, and
                    // private and IPv6 decisions come before the AWG and RU rules.
                    addJsonObject {
                        put("action", "sniff")
                    }
                    addJsonObject {
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    }
                    // Частные адреса — напрямую.
                    addJsonObject {
                        put("ip_is_private", true)
                        put("outbound", "direct")
                    }
                    // IPv6 отклоняется.
                    addJsonObject {
                        put("ip_version", 6)
                        put("action", "reject")
                    }
                    // IPv4-адреса AWG-серверов идут напрямую, мимо туннеля.
                    val awgIps = profile.hops
                        .filterIsInstance<ServerHop.AmneziaWg>()
                        .map { it.endpoint }
                        .filter { isLikelyIpv4(it) }
                    // The IPv4 check drops hostname endpoints. Each literal endpoint gets a /32
                    // suffix, and the rule is left out when no literal remains.
                    if (awgIps.isNotEmpty()) {
                        addJsonObject {
                            putJsonArray("ip_cidr") { awgIps.forEach { add(it + "/32") } }
                            put("outbound", "direct")
                        }
                    }
                    if (effectiveRuDirect) {
                        addJsonObject {
                            putRuDirectMatchers()
                            put("outbound", "direct")
                        }
                        // The geoip rule is added only with a path, because it names the geoip-ru
                        // rule set that is declared below under the same condition.
                        if (geoipRuPath != null) {
                            addJsonObject {
                                putJsonArray("rule_set") { add("geoip-ru") }
                                put("outbound", "direct")
                            }
                        }
                    }
                }
                // Uses the same condition as the geoip rule above, so the rule set exists exactly
                // when some rule refers to it.
                if (effectiveRuDirect && geoipRuPath != null) {
                    // Локальный rule-set geoip-ru.
                    putJsonArray("rule_set") {
                        addJsonObject {
                            put("type", "local")
                            put("tag", "geoip-ru")
                            put("format", "binary")
                            put("path", geoipRuPath)
                        }
                    }
                }
                // Traffic that matches no earlier rule leaves through the first hop, and so
                // through the whole chain.
                put("final", entryTag)
                put("auto_detect_interface", profile.tunnel.autoDetectInterface)
                // Резолвер доменов по умолчанию — dns-direct.
                put("default_domain_resolver", buildJsonObject {
                    // Domains that outbounds must resolve themselves, such as hop server names, go
                    // to dns-direct rather than into the tunnel.
                    put("server", "dns-direct")
                })
            })

            put("experimental", buildJsonObject {
                put("cache_file", buildJsonObject {
                    put("enabled", true)
                    // The cache is always enabled; without cachePath no path key is written.
                    if (cachePath != null) put("path", cachePath)
                })
                // Clash API настраивается только при заданном clashController.
                put("clash_api", buildJsonObject {
                    // clash_api is always present; without a controller it is an empty object, and
                    // a given secret is dropped.
                    if (clashController != null) {
                        put("external_controller", clashController)
                        if (clashSecret != null) put("secret", clashSecret)
                    }
                })
            })
        }
    }

    /**
     * Maps one AWG hop to an endpoint with a single peer; a non-null detour sends its packets
     * through the next hop.
     */
    private fun awgEndpoint(hop: ServerHop.AmneziaWg, detour: String?): JsonObject =
        buildJsonObject {
            put("type", "awg")
            put("tag", hop.tag)
            // Встроенный tun AmneziaWG не используется.
            put("useIntegratedTun", false)
            put("mtu", hop.mtu)
            putJsonArray("address") { hop.clientAddresses.forEach { add(it) } }
            put("private_key", hop.clientPrivateKey)
            putJsonArray("peers") {
                addJsonObject {
                    put("address", hop.endpoint)
                    put("port", hop.port)
                    put("public_key", hop.serverPublicKey)
                    // The preshared key is written only when the hop has one.
                    hop.presharedKey?.let { put("preshared_key", it) }
                    putJsonArray("allowed_ips") { hop.allowedIps.forEach { add(it) } }
                    put("persistent_keepalive_interval", hop.persistentKeepalive)
                }
            }
            putAwg(hop.obfuscation)
            if (detour != null) put("detour", detour)
        }

    /**
     * jc through s2 and h1..h4 are always written; s3, s4 and i1..i5 are left out when null.
     */
    private fun JsonObjectBuilder.putAwg(obf: AwgObfuscation) {
        put("jc", obf.jc)
        put("jmin", obf.jmin)
        put("jmax", obf.jmax)
        put("s1", obf.s1)
        put("s2", obf.s2)
        obf.s3?.let { put("s3", it) }
        obf.s4?.let { put("s4", it) }
        // h1..h4 передаются строками.
        put("h1", obf.h1.toString())
        put("h2", obf.h2.toString())
        put("h3", obf.h3.toString())
        put("h4", obf.h4.toString())
        // i1..i5 добавляются, только если заданы.
        obf.i1?.let { put("i1", it) }
        obf.i2?.let { put("i2", it) }
        obf.i3?.let { put("i3", it) }
        obf.i4?.let { put("i4", it) }
        obf.i5?.let { put("i5", it) }
    }

    /** Грубая проверка строки на IPv4-литерал. */
    private fun isLikelyIpv4(s: String): Boolean = ipv4Regex.matches(s)

    /** Матчеры доменов RU-прямого режима: суффиксы зон и отдельные домены. */
    private fun JsonObjectBuilder.putRuDirectMatchers() {
        // Each single domain appears with a leading dot, which matches only its subdomains, and
        // again under domain for the exact name, so the name and all of its subdomains match.
        putJsonArray("domain_suffix") {
            RU_SUFFIXES.forEach { add(it) }
            RU_DIRECT_DOMAINS.forEach { add(".$it") }
        }
        if (RU_DIRECT_DOMAINS.isNotEmpty()) {
            putJsonArray("domain") { RU_DIRECT_DOMAINS.forEach { add(it) } }
        }
    }

    /**
     * Anchored at both ends, so it accepts only four dot-separated groups of one to three digits;
     * hostnames and IPv6 literals fail.
     */
    private val ipv4Regex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /**
     * Maps a VLESS hop to an outbound. Without a REALITY public key no tls object is written at
     * all, and sni, fingerprint and short id go unused.
     */
    private fun vlessOutbound(hop: ServerHop.Vless, detour: String?): JsonObject =
        buildJsonObject {
            put("type", "vless")
            put("tag", hop.tag)
            put("server", hop.server)
            put("server_port", hop.port)
            put("uuid", hop.uuid)
            // flow добавляется, только если задан.
            hop.flow?.let { put("flow", it) }

            // REALITY — это tls с расширением reality.
            if (hop.realityPublicKey != null) {
                // TLS is enabled with a uTLS fingerprint and reality; server_name is added only
                // when sni is set.
                put("tls", buildJsonObject {
                    put("enabled", true)
                    hop.sni?.let { put("server_name", it) }
                    put("utls", buildJsonObject {
                        put("enabled", true)
                        put("fingerprint", hop.fingerprint)
                    })
                    put("reality", buildJsonObject {
                        put("enabled", true)
                        put("public_key", hop.realityPublicKey)
                        hop.realityShortId?.let { put("short_id", it) }
                    })
                })
            }

            // The last hop has no detour and dials its server directly.
            if (detour != null) put("detour", detour)
        }
}
