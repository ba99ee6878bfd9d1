/*
 * Gives an access decision for a caller-supplied epoch-millisecond time, either directly or after
 * a suspending refresh.
 */
package com.renvovel.core.billing

interface EntitlementGate {
    fun currentAccess(nowEpochMs: Long): AccessDecision
    suspend fun refresh(nowEpochMs: Long): AccessDecision
}
