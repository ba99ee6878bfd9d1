package com.renvovel.core.billing

/** Which store backed an entitlement (carried in snapshot.source). */
object EntitlementSources {
    /**
     * Persisted as raw strings in cached snapshots, so values must stay stable.
     */
    const val GOOGLE_PLAY = "google_play"
    const val APP_STORE = "app_store"
    const val HUAWEI_APPGALLERY = "huawei_appgallery"
}
