package com.renvovel.core.client

/** Persistence for the FELS bearer token. */
interface TokenStore {
    /**
     * Null means no bearer token is currently stored.
     */
    fun token(): String?
    fun save(token: String)
    fun clear()
}
