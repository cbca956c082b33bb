package com.zoho.livechat.android.modules.jwt.domain.entities

/**
 * JWT token.
 */
internal open class JwtToken protected constructor() {

    /**
     * The JWT token value.
     */
    var token: String = ""
}
