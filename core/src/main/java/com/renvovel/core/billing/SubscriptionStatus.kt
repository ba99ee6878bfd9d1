/*
 * Defines the five subscription states, made serializable with kotlinx.serialization.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus { NONE, ACTIVE, GRACE, EXPIRED, CANCELLED }
