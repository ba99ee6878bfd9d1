package com.renvovel.core.model

import kotlinx.serialization.Serializable

/**
 * AmneziaWG obfuscation parameters; the optional ones default to null and are then left out.
 */
@Serializable
data class AwgObfuscation(
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int? = null,
    val s4: Int? = null,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long,
    val i1: String? = null,
    val i2: String? = null,
    val i3: String? = null,
    val i4: String? = null,
    val i5: String? = null,
)
