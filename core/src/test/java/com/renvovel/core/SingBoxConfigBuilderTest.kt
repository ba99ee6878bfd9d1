/*
 * Checks the JSON that SingBoxConfigBuilder produces from a Profile: how hops chain through
 * detours, which inbound is emitted, and when the Russia-direct DNS rule, direct route rules and
 * geoip rule set appear. The small JsonObject helpers read a nested object, an array of objects,
 * or a string value. text gives null for an absent key.
 */
package com.renvovel.core

import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.model.AwgObfuscation
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SingBoxConfigBuilderTest {
    private val obfuscation = AwgObfuscation(jc = 4, jmin = 40, jmax = 70, s1 = 50, s2 = 100, h1 = 1, h2 = 2, h3 = 3, h4 = 4)
    private fun awg(tag: String, endpoint: String) =
        ServerHop.AmneziaWg(tag, endpoint, 51820, "server", "client", listOf("10.0.0.2/32"), obfuscation = obfuscation)
    private fun profile(vararg hops: ServerHop, forceFullTunnel: Boolean = false) =
        Profile("p", "P", hops.toList(), listOf("1.1.1.1"), forceFullTunnel)

    private fun JsonObject.at(key: String) = getValue(key).jsonObject
    private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }
    /**
     * The safe calls keep a missing detour as null in the map instead of throwing.
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    @Test
    fun `each hop is dialed through the next one`() {
        val vless = ServerHop.Vless("b", "vless.example", 443, "uuid", realityPublicKey = "pk")
        val config = SingBoxConfigBuilder.build(profile(awg("a", "198.51.100.1"), vless, awg("c", "edge.example")))
        val detours = (config.list("endpoints") + config.list("outbounds")).associate { it.text("tag") to it.text("detour") }
        // With hops a, b, c in profile order, a is dialed through b and b through c. The last hop
        // c and the direct outbound have no detour, and the route's final outbound is the first
        // hop.
        assertEquals(mapOf<String?, String?>("a" to "b", "c" to null, "direct" to null, "b" to "c"), detours)
        assertEquals("a", config.at("route").text("final"))
        // Only the IPv4 literal among the AWG endpoints is routed around the tunnel.
        val direct = config.at("route").list("rules").single { it.containsKey("ip_cidr") }
        assertEquals(listOf("198.51.100.1/32"), direct.getValue("ip_cidr").jsonArray.map { it.jsonPrimitive.content })
        assertFailsWith<IllegalArgumentException> { SingBoxConfigBuilder.build(profile()) }
    }

    @Test
    fun `a SOCKS port replaces the tun inbound`() {
        val socks = SingBoxConfigBuilder.build(profile(awg("a", "198.51.100.1")), socksPort = 1080).list("inbounds").single()
        // The port is compared as text because text returns the JSON primitive's content.
        assertEquals(listOf("mixed", "127.0.0.1", "1080"), listOf(socks.text("type"), socks.text("listen"), socks.text("listen_port")))
        assertEquals("tun", SingBoxConfigBuilder.build(profile(awg("a", "198.51.100.1"))).list("inbounds").single().text("type"))
    }

    @Test
    fun `RU-direct rules only without forceFullTunnel, the geoip rule set only with its path`() {
        val ru = SingBoxConfigBuilder.build(profile(awg("a", "h")), ruDirect = true, ruDnsServer = "dns-0", geoipRuPath = "/geo.srs")
        assertEquals("dns-0", ru.at("dns").list("rules").single().text("server"))
        assertTrue(ru.at("route").list("rules").any { it.containsKey("domain_suffix") && it.text("outbound") == "direct" })
        assertEquals("/geo.srs", ru.at("route").list("rule_set").single().text("path"))
        assertTrue(ru.at("route").list("rules").any { it.containsKey("rule_set") })

        // Without geoipRuPath, ruDirect emits neither the rule_set entry nor any rule that refers
        // to it.
        val noPath = SingBoxConfigBuilder.build(profile(awg("a", "h")), ruDirect = true).at("route")
        assertFalse(noPath.containsKey("rule_set"))
        assertFalse(noPath.list("rules").any { it.containsKey("rule_set") })

        // forceFullTunnel overrides ruDirect and a given geoip path: no DNS rules, no rule set and
        // no domain-suffix rules.
        val full = SingBoxConfigBuilder.build(profile(awg("a", "h"), forceFullTunnel = true), ruDirect = true, geoipRuPath = "/geo.srs")
        assertNull(full.at("dns")["rules"])
        assertFalse(full.at("route").containsKey("rule_set"))
        assertFalse(full.at("route").list("rules").any { it.containsKey("domain_suffix") })
    }
}
