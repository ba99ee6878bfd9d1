package com.renvovel.core.billing

/** Payment channel that a [BillingProvider] is bound to. */
enum class BillingChannel { QR, GOOGLE_PLAY, APP_STORE, HUAWEI_APPGALLERY }
