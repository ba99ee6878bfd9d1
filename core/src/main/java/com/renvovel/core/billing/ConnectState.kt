/*
 * Serializable set of three states that fills the reply's state field, encoded by constant name.
 */
package com.renvovel.core.billing

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectState { PENDING, READY, DENIED }
