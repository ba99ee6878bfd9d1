package com.renvovel.core.model

import kotlinx.serialization.Serializable

/**
 * A connectable client profile: a chain of hops, its DNS servers and tunnel options.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val hops: List<ServerHop>,
    val dns: List<String>,
    val forceFullTunnel: Boolean = false,
    val tunnel: TunnelOptions = TunnelOptions(),
)
