package com.renvovel.core.net

/**
 * The exact plaintext messages a session's key signs: parts joined with "\n",
 * nonce and public key passed through unchanged.
 */
object AuthProtocol {
    /**
     * Distinct tags make an auth signature never match a connect message.
     */
    private const val AUTH_TAG = "felsvpn-auth-v1"
    private const val CONNECT_TAG = "felsvpn-connect-v1"

    fun authMessage(serverOrigin: String, nonce: String): String =
        "$AUTH_TAG\n$serverOrigin\n$nonce"

    fun connectMessage(serverOrigin: String, nonce: String, wgPublicKey: String): String =
        "$CONNECT_TAG\n$serverOrigin\n$nonce\n$wgPublicKey"
}
