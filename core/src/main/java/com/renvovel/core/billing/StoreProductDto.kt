/*
 * Describes one store SKU: productId and days are required, and a missing deviceLimit decodes as
 * 3.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
data class StoreProductDto(
  val productId: String,
  val days: Int,
  val deviceLimit: Int = 3,
  val title: String = ""
)
