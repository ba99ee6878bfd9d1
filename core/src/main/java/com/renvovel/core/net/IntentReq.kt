/*
 * Serializable request body whose purpose defaults to "subscription" when not given.
 */
package com.renvovel.core.net

import kotlinx.serialization.Serializable

@Serializable private data class IntentReq(val purpose: String = "subscription")
