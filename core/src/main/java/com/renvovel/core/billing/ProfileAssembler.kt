package com.renvovel.core.billing

import com.renvovel.core.model.Profile

/**
 * Сборщик профиля клиента из решения о доступе и серверных параметров.
 */
interface ProfileAssembler {
    /**
     * Result is nullable, so callers must handle a missing Profile.
     */
    fun assemble(
        access: AccessDecision,
        server: ServerParams,
        clientPrivateKey: String,
        name: String,
    ): Profile?
}
