package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/**
 * Backend contract for store SKUs.
 */
@Serializable
data class StoreCatalogResponse(
  val enabled: Boolean,
  val platform: StorePlatform? = null,
  val products: List<StoreProductDto> = emptyList(),
  val reason: String? = null
)
