package com.renvovel.core.client

/** Time source. */
fun interface Clock {
    /**
     * Milliseconds since the Unix epoch; any lambda can implement it.
     */
    fun nowEpochMs(): Long
}
