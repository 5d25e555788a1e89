/*
 * Builds a sing-box JSON configuration string for a TUN-based client from a routing mode, a chosen
 * node ID, an optional personal UUID, a fragmentation flag and a device ID. build has two paths:
 * DIRECT_FOREIGN produces one VLESS REALITY outbound to a foreign server and returns early, while
 * every other mode adds either a selector over several relay outbounds or a single relay outbound,
 * all made through createMskOutbound or createRelayOutbound. Both paths then add the same direct
 * and block outbounds, DNS servers and rules, TUN inbound and route rules, with the chosen
 * outbound tag as the final target. The domain lists come from two private helpers that build a
 * new JSONArray on each call. createFallbackNodes separately turns the default server constants
 * into plain node descriptions that build itself never reads.
 */
package net.soldaren.vpn.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Фабрика конфигураций sing-box.
 * Реализует мультиузловую сборку без блока transport.
 */
object SingBoxConfigBuilder {

    /**
     * Passed as the uuid of every relay outbound in the non-direct path, and used in the direct
     * path and in createFallbackNodes whenever personalUuid is null.
     */
    const val DEFAULT_RELAY_UUID = "00000000-0000-0000-0000-000000000000"

    // Настройки Relay (MSK)
    const val DEFAULT_MSK_SERVER = "203.0.113.10"
    /**
     * The MSK constants are fixed inside createMskOutbound, so they apply to every tactic outbound
     * except the SPB one, and to the node-msk-whitelist fallback entry.
     */
    const val DEFAULT_MSK_PORT = 443
    const val DEFAULT_MSK_PUBLIC_KEY = "RhhNMzjXc5KWiyE1BFwuez4XugPmOGLG8V2_iF2dm1A"
    const val DEFAULT_MSK_SHORT_ID = "0000000000000000"

    // Настройки Sweden (AEZA) - ключи для fallback
    const val DEFAULT_SWEDEN_SERVER = "203.0.113.20"
    /**
     * The direct-mode outbound reads only DEFAULT_SWEDEN_SERVER from this group and writes its
     * port, key, short ID and SNI as literals, so changing the other Sweden constants affects only
     * the node-swe-aeza fallback entry.
     */
    const val DEFAULT_SWEDEN_PORT = 8443
    const val DEFAULT_SWEDEN_UUID = DEFAULT_RELAY_UUID
    const val DEFAULT_SWEDEN_PUBLIC_KEY = "bp61d4qmUQj1I0yl-DbHxWS64oi7b6rFtyZfy_G-uk0"
    const val DEFAULT_SWEDEN_SHORT_ID = "00000000"
    const val DEFAULT_SWEDEN_SNI = "dl.google.com"

    // Настройки Finland - ключи для fallback
    const val DEFAULT_FINLAND_SERVER = "203.0.113.40"
    /**
     * DEFAULT_FINLAND_SERVER is also the direct-mode server for the Helsinki node IDs; the rest of
     * this group is read only by createFallbackNodes.
     */
    const val DEFAULT_FINLAND_PORT = 8443
    const val DEFAULT_FINLAND_PUBLIC_KEY = "bp61d4qmUQj1I0yl-DbHxWS64oi7b6rFtyZfy_G-uk0"
    const val DEFAULT_FINLAND_SHORT_ID = "00000000"
    const val DEFAULT_FINLAND_SNI = "dl.google.com"

    // Настройки SPB Relay
    const val DEFAULT_SPB_SERVER = "203.0.113.30"
    /**
     * Used for the tactic-spb-helsinki outbound, which is built only for devices that
     * isAltaiDevice rejects, and for the node-spb-relay fallback entry.
     */
    const val DEFAULT_SPB_PORT = 443
    const val DEFAULT_SPB_PUBLIC_KEY = "bp61d4qmUQj1I0yl-DbHxWS64oi7b6rFtyZfy_G-uk0"
    const val DEFAULT_SPB_SHORT_ID = "00000000"

    /** Устройства Altai: без SPB, выбор SPB заменяется на Yandex.Disk через MSK (сравнение по префиксу ID) */
    val ALTAI_DEVICE_IDS = setOf("a81c9357", "95878a13")

    /**
     * Returns the whole configuration pretty-printed with a two-space indent. With all defaults
     * (STEALTH_RU_RELAY, "auto", no device ID) the result is the selector path with seven tactics
     * and no fragmentation except on the dedicated fragmented tactic.
     */
    fun build(
        routingMode: SyncManager.RoutingMode = SyncManager.RoutingMode.STEALTH_RU_RELAY,
        selectedNodeId: String = "auto",
        personalUuid: String? = null,
        useFragmentation: Boolean = false,
        deviceId: String? = null
    ): String {
        val config = JSONObject()

        // log
        val logConfig = JSONObject().apply {
            put("level", "trace")
            put("timestamp", true)
        }
        config.put("log", logConfig)

        // Read only by the direct branch; the relay outbounds below always take
        // DEFAULT_RELAY_UUID, so personalUuid has no effect outside DIRECT_FOREIGN.
        val swedenUuid = personalUuid ?: DEFAULT_RELAY_UUID

        val outbounds = JSONArray()

        // This branch returns before the Altai check, so deviceId does not change a DIRECT_FOREIGN
        // configuration.
        if (routingMode == SyncManager.RoutingMode.DIRECT_FOREIGN) {
            // Direct foreign outbound (Helsinki for direct-helsinki / node-fi-helsinki, otherwise Sweden)
            val isHelsinki = selectedNodeId == "direct-helsinki" || selectedNodeId == "node-fi-helsinki"
            // Example: "node-fi-helsinki" gives tag out-direct-helsinki and
            // DEFAULT_FINLAND_SERVER; any other ID, "auto" included, gives out-direct-foreign to
            // DEFAULT_SWEDEN_SERVER.
            val directTag = if (isHelsinki) "out-direct-helsinki" else "out-direct-foreign"
            val directServer = if (isHelsinki) DEFAULT_FINLAND_SERVER else DEFAULT_SWEDEN_SERVER

            val directOutbound = JSONObject().apply {
                put("type", "vless")
                put("tag", directTag)
                put("server", directServer)
                // The literal 8443 matches both DEFAULT_SWEDEN_PORT and DEFAULT_FINLAND_PORT, so
                // either choice of server dials the same port.
                put("server_port", 8443)
                put("uuid", swedenUuid)
                put("flow", "xtls-rprx-vision")
                put("tcp_keep_alive_interval", "30s")
                put("tls", JSONObject().apply {
                    put("enabled", true)
                    put("server_name", "dl.google.com")
                    put("utls", JSONObject().apply {
                        put("enabled", true)
                        put("fingerprint", "chrome")
                    })
                    put("reality", JSONObject().apply {
                        put("enabled", true)
                        put("public_key", "bp61d4qmUQj1I0yl-DbHxWS64oi7b6rFtyZfy_G-uk0")
                        put("short_id", "00000000")
                    })
                })
            }
            outbounds.put(directOutbound)
            // The route rules below name the "direct" and "block" tags, so these two outbounds
            // must be present in every generated config.
            outbounds.put(JSONObject().apply { put("type", "direct"); put("tag", "direct") })
            outbounds.put(JSONObject().apply { put("type", "block"); put("tag", "block") })
            config.put("outbounds", outbounds)

            // DNS for direct foreign mode
            val dns = JSONObject()
            val servers = JSONArray().apply {
                // The three remote servers all detour through the chosen foreign outbound, so
                // their lookups leave via the tunnel; local-dns has no detour field.
                put(JSONObject().apply { put("tag", "remote-dns"); put("type", "tcp"); put("server", "1.1.1.1"); put("detour", directTag) })
                put(JSONObject().apply { put("tag", "remote-dns-backup"); put("type", "tcp"); put("server", "8.8.8.8"); put("detour", directTag) })
                put(JSONObject().apply { put("tag", "remote-dns-udp"); put("type", "udp"); put("server", "1.1.1.1"); put("detour", directTag) })
                put(JSONObject().apply { put("tag", "local-dns"); put("type", "udp"); put("server", "77.88.8.8") })
            }
            dns.put("servers", servers)
            val rules = JSONArray().apply {
                // Probe domains and anything matching the suffix list resolve through local-dns;
                // every other name falls through to "final", remote-dns.
                put(JSONObject().apply { put("domain", getProbeDomainsJson()); put("server", "local-dns") })
                put(JSONObject().apply { put("domain_suffix", getRussianSuffixesJson()); put("server", "local-dns") })
            }
            dns.put("rules", rules)
            dns.put("final", "remote-dns")
            dns.put("strategy", "prefer_ipv4")
            config.put("dns", dns)

            // Inbounds — TUN (MTU 1280)
            val inbounds = JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "tun"); put("tag", "tun-in")
                    // The TUN takes the single /30 address with auto_route off, MTU 1280 and the
                    // gvisor stack; the second path builds an identical inbound.
                    put("address", JSONArray().apply { put("172.19.0.1/30") })
                    put("auto_route", false); put("mtu", 1280); put("stack", "gvisor")
                })
            }
            config.put("inbounds", inbounds)

            // Route for direct foreign
            val route = JSONObject()
            // Names local-dns as the resolver sing-box uses when a route needs a domain resolved
            // and no other resolver is set.
            route.put("default_domain_resolver", "local-dns")
            val routeRules = JSONArray().apply {
                // Rule order matters because the first match wins: sniffing comes first so later
                // protocol and domain rules can match, then DNS traffic, by protocol or port 53,
                // is hijacked into the DNS section above before any outbound rule can claim it.
                put(JSONObject().apply { put("action", "sniff") })
                put(JSONObject().apply { put("protocol", "dns"); put("action", "hijack-dns") })
                put(JSONObject().apply { put("port", 53); put("action", "hijack-dns") })
                // Port 853 is the DNS-over-TLS port and UDP 443 carries QUIC; here both go to the
                // block outbound, whereas the second path rejects them with an action.
                put(JSONObject().apply { put("port", 853); put("outbound", "block") })
                put(JSONObject().apply { put("network", "udp"); put("port", 443); put("outbound", "block") })
                put(JSONObject().apply {
                    put("ip_cidr", JSONArray().apply {
                        // These four /32 entries are the four DEFAULT_*_SERVER addresses, so
                        // traffic to the relay servers themselves is routed direct and does not
                        // pass through a proxy outbound.
                        put("203.0.113.10/32"); put("203.0.113.20/32"); put("203.0.113.30/32"); put("203.0.113.40/32")
                    })
                    put("outbound", "direct")
                })
                put(JSONObject().apply { put("domain", getProbeDomainsJson()); put("outbound", "direct") })
                put(JSONObject().apply { put("domain_suffix", getRussianSuffixesJson()); put("outbound", "direct") })
                put(JSONObject().apply { put("ip_is_private", true); put("outbound", "direct") })
            }
            route.put("rules", routeRules)
            // Traffic that matches none of the rules above leaves through the foreign outbound
            // chosen at the top of this branch.
            route.put("final", directTag)
            config.put("route", route)
            
            return config.toString(2)
        }

        // Example: deviceId " A81C9357-x " trims and lowercases to a string starting with
        // "a81c9357", so it counts as Altai and a choice of tactic-spb-helsinki becomes
        // tactic-yandex-disk.
        val isAltaiDevice = isAltaiDevice(deviceId)
        val effectiveNodeId = if (isAltaiDevice && selectedNodeId == "tactic-spb-helsinki") {
            "tactic-yandex-disk"
        } else selectedNodeId

        val finalOutboundTag: String
        // A blank ID, empty or whitespace only, is treated the same as "auto" and "tactic-auto".
        if (effectiveNodeId == "auto" || effectiveNodeId == "tactic-auto" || effectiveNodeId.isBlank()) {
            finalOutboundTag = "auto-tactic-group"
            // The selector list and the outbounds added below must stay in step: each tag listed
            // here needs a matching outbound, which is why both the SPB entry and its outbound sit
            // behind the same Altai check. The list has seven tags, or six on Altai devices.
            val tactics = JSONArray()
            tactics.put("tactic-yandex-disk")
            if (!isAltaiDevice) tactics.put("tactic-spb-helsinki")
            tactics.put("tactic-yandex-music")
            tactics.put("tactic-vk")
            tactics.put("tactic-gosuslugi")
            tactics.put("tactic-yandex-search")
            tactics.put("tactic-yandex-fragmented")
            
            outbounds.put(JSONObject().apply {
                put("type", "selector")
                put("tag", finalOutboundTag)
                put("outbounds", tactics)
                // The selector starts on tactic-yandex-disk, which is added on every device, Altai
                // or not.
                put("default", "tactic-yandex-disk")
            })
            
            if (!isAltaiDevice) outbounds.put(createRelayOutbound("tactic-spb-helsinki", DEFAULT_SPB_SERVER, DEFAULT_SPB_PORT, "disk.yandex.ru", DEFAULT_SPB_PUBLIC_KEY, DEFAULT_SPB_SHORT_ID, false, DEFAULT_RELAY_UUID))
            outbounds.put(createMskOutbound("tactic-yandex-disk", "disk.yandex.ru", false, DEFAULT_RELAY_UUID))
            outbounds.put(createMskOutbound("tactic-yandex-music", "music.yandex.ru", false, DEFAULT_RELAY_UUID))
            outbounds.put(createMskOutbound("tactic-vk", "vk.com", false, DEFAULT_RELAY_UUID))
            outbounds.put(createMskOutbound("tactic-gosuslugi", "gosuslugi.ru", false, DEFAULT_RELAY_UUID))
            outbounds.put(createMskOutbound("tactic-yandex-search", "ya.ru", false, DEFAULT_RELAY_UUID))
            // In the selector path only this tactic gets fragment=true; the other tactics get
            // false whatever useFragmentation says.
            outbounds.put(createMskOutbound("tactic-yandex-fragmented", "disk.yandex.ru", true, DEFAULT_RELAY_UUID)) 
            } else {
                // An explicit node yields exactly one relay outbound, tagged out-spb-stealth for
                // the SPB tactic and out-msk-stealth for all other IDs. Unknown IDs, such as
                // "node-swe-aeza" in a non-direct mode, fall to else and get the same MSK outbound
                // as the default tactic.
                finalOutboundTag = when (effectiveNodeId) {
                    "tactic-spb-helsinki" -> {
                        if (!isAltaiDevice) {
                            outbounds.put(createRelayOutbound("out-spb-stealth", DEFAULT_SPB_SERVER, DEFAULT_SPB_PORT, "disk.yandex.ru", DEFAULT_SPB_PUBLIC_KEY, DEFAULT_SPB_SHORT_ID, useFragmentation, DEFAULT_RELAY_UUID))
                            "out-spb-stealth"
                        } else {
                            outbounds.put(createMskOutbound("out-msk-stealth", "disk.yandex.ru", useFragmentation, DEFAULT_RELAY_UUID))
                            "out-msk-stealth"
                        }
                    }
                    "tactic-yandex-disk" -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "disk.yandex.ru", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    "tactic-yandex-music" -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "music.yandex.ru", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    "tactic-vk" -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "vk.com", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    "tactic-gosuslugi" -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "gosuslugi.ru", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    "tactic-yandex-search" -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "ya.ru", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    "tactic-yandex-fragmented" -> {
                        // The fragmented tactic forces fragment=true, so useFragmentation is
                        // ignored for this ID.
                        outbounds.put(createMskOutbound("out-msk-stealth", "disk.yandex.ru", true, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                    else -> {
                        outbounds.put(createMskOutbound("out-msk-stealth", "disk.yandex.ru", useFragmentation, DEFAULT_RELAY_UUID))
                        "out-msk-stealth"
                    }
                }
            }

        // Added after the proxy outbounds in both selector and single-node cases, so the route
        // rules' "direct" and "block" tags always resolve.
        outbounds.put(JSONObject().apply { put("type", "direct"); put("tag", "direct") })
        outbounds.put(JSONObject().apply { put("type", "block"); put("tag", "block") })
        config.put("outbounds", outbounds)

        // DNS
        val dns = JSONObject()
        val servers = JSONArray().apply {
            // In the selector case the detour is the selector tag, so remote DNS follows whichever
            // tactic the selector currently holds.
            put(JSONObject().apply { put("tag", "remote-dns"); put("type", "tcp"); put("server", "1.1.1.1"); put("detour", finalOutboundTag) })
            put(JSONObject().apply { put("tag", "remote-dns-backup"); put("type", "tcp"); put("server", "8.8.8.8"); put("detour", finalOutboundTag) })
            put(JSONObject().apply { put("tag", "remote-dns-udp"); put("type", "udp"); put("server", "1.1.1.1"); put("detour", finalOutboundTag) })
            put(JSONObject().apply { put("tag", "local-dns"); put("type", "udp"); put("server", "77.88.8.8") })
        }
        dns.put("servers", servers)
        val rules = JSONArray().apply {
            put(JSONObject().apply { put("domain", getProbeDomainsJson()); put("server", "local-dns") })
            put(JSONObject().apply { put("domain_suffix", getRussianSuffixesJson()); put("server", "local-dns") })
        }
        dns.put("rules", rules)
        dns.put("final", "remote-dns")
        dns.put("strategy", "prefer_ipv4")
        config.put("dns", dns)

        // Inbounds — TUN (MTU 1280)
        val inbounds = JSONArray().apply {
            put(JSONObject().apply {
                put("type", "tun"); put("tag", "tun-in")
                put("address", JSONArray().apply { put("172.19.0.1/30") })
                put("auto_route", false); put("mtu", 1280); put("stack", "gvisor")
            })
        }
        config.put("inbounds", inbounds)

        // Route
        val route = JSONObject()
        route.put("default_domain_resolver", "local-dns")
        
        val routeRules = JSONArray().apply {
            put(JSONObject().apply { put("action", "sniff") })
            put(JSONObject().apply { put("protocol", "dns"); put("action", "hijack-dns") })
            put(JSONObject().apply { put("port", 53); put("action", "hijack-dns") })
            // This path rejects DNS-over-TLS and QUIC with the reject action rather than sending
            // them to the block outbound.
            put(JSONObject().apply { put("port", 853); put("action", "reject") }) 
            put(JSONObject().apply { put("network", "udp"); put("port", 443); put("action", "reject") })
            put(JSONObject().apply {
                put("ip_cidr", JSONArray().apply {
                    put("203.0.113.10/32") 
                    put("203.0.113.20/32")
                    put("203.0.113.30/32")
                    put("203.0.113.40/32")
                })
                put("outbound", "direct")
            })
            put(JSONObject().apply { put("domain", getProbeDomainsJson()); put("outbound", "direct") })
            put(JSONObject().apply { put("domain_suffix", getRussianSuffixesJson()); put("outbound", "direct") })
            put(JSONObject().apply { put("ip_is_private", true); put("outbound", "direct") })
        }

        route.put("rules", routeRules)
        // The final target is either the selector or the single stealth outbound, so unmatched
        // traffic and remote DNS use the same exit.
        route.put("final", finalOutboundTag)
        config.put("route", route)

        return config.toString(2)
    }

    /**
     * Returns four node descriptions in a fixed order (Sweden, Finland, SPB, MSK), each with id,
     * server, port, uuid, public_key, short_id and sni. A non-null personalUuid replaces the uuid
     * of all four; no Altai filtering is applied here, so the SPB node is always included.
     */
    fun createFallbackNodes(personalUuid: String?): JSONArray {
        val fallbacks = JSONArray()
        fallbacks.put(JSONObject().apply {
            put("id", "node-swe-aeza"); put("server", DEFAULT_SWEDEN_SERVER); put("port", DEFAULT_SWEDEN_PORT)
            put("uuid", personalUuid ?: DEFAULT_SWEDEN_UUID); put("public_key", DEFAULT_SWEDEN_PUBLIC_KEY)
            put("short_id", DEFAULT_SWEDEN_SHORT_ID); put("sni", DEFAULT_SWEDEN_SNI)
        })
        fallbacks.put(JSONObject().apply {
            put("id", "node-fi-helsinki"); put("server", DEFAULT_FINLAND_SERVER); put("port", DEFAULT_FINLAND_PORT)
            put("uuid", personalUuid ?: DEFAULT_RELAY_UUID); put("public_key", DEFAULT_FINLAND_PUBLIC_KEY)
            put("short_id", DEFAULT_FINLAND_SHORT_ID); put("sni", DEFAULT_FINLAND_SNI)
        })
        fallbacks.put(JSONObject().apply {
            put("id", "node-spb-relay"); put("server", DEFAULT_SPB_SERVER); put("port", DEFAULT_SPB_PORT)
            put("uuid", personalUuid ?: DEFAULT_RELAY_UUID); put("public_key", DEFAULT_SPB_PUBLIC_KEY)
            put("short_id", DEFAULT_SPB_SHORT_ID); put("sni", "disk.yandex.ru")
        })
        fallbacks.put(JSONObject().apply {
            put("id", "node-msk-whitelist"); put("server", DEFAULT_MSK_SERVER); put("port", DEFAULT_MSK_PORT)
            put("uuid", personalUuid ?: DEFAULT_RELAY_UUID); put("public_key", DEFAULT_MSK_PUBLIC_KEY)
            put("short_id", DEFAULT_MSK_SHORT_ID); put("sni", "disk.yandex.ru")
        })

        return fallbacks
    }

    /**
     * Builds a new array on each call, so every DNS and route rule gets its own instance; the same
     * four probe hosts are resolved locally and routed direct.
     */
    private fun getProbeDomainsJson(): JSONArray = JSONArray().apply {
        put("www.gstatic.com"); put("gstatic.com")
        put("connectivitycheck.gstatic.com"); put("cp.cloudflare.com")
    }

    /**
     * One list drives both the DNS rule (resolve through local-dns) and the route rule (send
     * direct), so an added or removed suffix changes both behaviours at once. Bare top-level
     * entries such as "ru" and "su" match every name under those zones, which also covers the more
     * specific entries in those zones.
     */
    private fun getRussianSuffixesJson(): JSONArray = JSONArray().apply {
        put("ru"); put("рф"); put("su"); put("xn--p1ai")
        put("yandex.ru"); put("ya.ru"); put("yandex.net"); put("yastatic.net"); put("yandex.com"); put("dzen.ru"); put("kinopoisk.ru"); put("auto.ru")
        put("vk.com"); put("vk.me"); put("vk-portal.net"); put("vk-cdn.me")
        put("mail.ru"); put("my.com"); put("ok.ru"); put("rambler.ru")
        put("avito.ru"); put("ozon.ru"); put("ozonusercontent.com"); put("wildberries.ru"); put("wb.ru")
        put("gosuslugi.ru"); put("esia.gosuslugi.ru"); put("nalog.ru"); put("mos.ru"); put("spb.ru")
        put("sberbank.ru"); put("sber.ru"); put("tinkoff.ru"); put("tbank.ru")
        put("vtb.ru"); put("alfabank.ru"); put("cbr.ru"); put("rutube.ru")
        put("2ip.ru"); put("speedtest.net")
        put("dns-shop.ru"); put("dns-shop.org"); put("technopoint.ru")
        put("qrator.net"); put("qrator.ru"); put("qauth.ru")
        put("magnit.ru"); put("kuper.ru"); put("samokat.ru"); put("vkusvill.ru"); put("lenta.com")
        put("chizhik.club"); put("dixy.ru"); put("dodopizza.ru")
        put("userapi.com"); put("vkvideo.ru"); put("vk-cdn.net"); put("mycdn.me")
    }

    /**
     * Fixes the server, port, public key and short ID to the MSK constants; only the tag, SNI,
     * fragment flag and UUID vary between tactics.
     */
    private fun createMskOutbound(tag: String, sni: String, fragment: Boolean, uuid: String): JSONObject {
        return createRelayOutbound(tag, DEFAULT_MSK_SERVER, DEFAULT_MSK_PORT, sni, DEFAULT_MSK_PUBLIC_KEY, DEFAULT_MSK_SHORT_ID, fragment, uuid)
    }

    /**
     * Produces a VLESS outbound with the xtls-rprx-vision flow, a 30-second TCP keep-alive, a uTLS
     * chrome fingerprint and REALITY using pubKey and shortId, with sni sent as the TLS server
     * name. The fragment key is written only when requested, so unfragmented outbounds have no
     * fragment field at all.
     */
    private fun createRelayOutbound(tag: String, server: String, port: Int, sni: String, pubKey: String, shortId: String, fragment: Boolean, uuid: String): JSONObject {
        return JSONObject().apply {
            put("type", "vless")
            put("tag", tag)
            put("server", server)
            put("server_port", port)
            put("uuid", uuid)
            put("flow", "xtls-rprx-vision")
            put("tcp_keep_alive_interval", "30s")
            
            put("tls", JSONObject().apply {
                put("enabled", true)
                put("server_name", sni)
                put("utls", JSONObject().apply {
                    put("enabled", true)
                    put("fingerprint", "chrome")
                })
                put("reality", JSONObject().apply {
                    put("enabled", true)
                    put("public_key", pubKey)
                    put("short_id", shortId)
                })
                if (fragment) {
                    put("fragment", true)
                }
            })
        }
    }

    /**
     * Null or blank IDs are never Altai; otherwise the trimmed, lowercased ID is Altai when it
     * starts with any entry of ALTAI_DEVICE_IDS, so a longer full ID still matches by its prefix.
     */
    fun isAltaiDevice(deviceId: String?): Boolean {
        if (deviceId.isNullOrBlank()) return false
        val clean = deviceId.trim().lowercase()
        return ALTAI_DEVICE_IDS.any { clean.startsWith(it.lowercase()) }
    }
}
