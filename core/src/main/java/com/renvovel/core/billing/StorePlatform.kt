/*
 * Lists the store platforms a catalog names; kotlinx serializes each one by its constant name.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class StorePlatform {
  GOOGLE_PLAY,
  APP_STORE,
  HUAWEI_APPGALLERY
}
