package com.renvovel.core.billing

const val DEFAULT_OFFLINE_GRACE_MS = 2 * 24 * 60 * 60 * 1000L // 48h

// 만료 직전 경고: 잔여 ≤ 5일이면 "N일 남음" 안내 대상.
const val EXPIRY_WARNING_DAYS = 5
const val EXPIRY_WARNING_MS = EXPIRY_WARNING_DAYS * 24L * 60 * 60 * 1000

/** 결제 채널 일치 여부. 요구 채널이나 스냅샷 채널이 없으면 일치로 본다. */
fun EntitlementSnapshot.matchesChannel(requiredSource: String?): Boolean =
    requiredSource == null || source == null || source == requiredSource

/**
 * Offline grace also counts as allowed.
 */
val AccessDecision.allowed: Boolean
    get() = state == AccessState.ALLOWED || state == AccessState.OFFLINE_GRACE

/** 만료까지 경고 구간(≤ 5일) 안이면 남은 일수(올림), 아니면 null. */
fun AccessDecision.daysUntilExpiryWarning(nowEpochMs: Long): Int? {
    val until = validUntilEpochMs ?: return null
    val left = until - nowEpochMs
    // Already expired (left ≤ 0) gives null, and exactly 5 days left gives 5.
    if (left > 0L && left <= EXPIRY_WARNING_MS) {
        val day = 24L * 60 * 60 * 1000
        // Rounds up, so 36h left gives (36h + 24h − 1ms) / 24h = 2 days.
        return ((left + day - 1L) / day).toInt()
    }
    return null
}
