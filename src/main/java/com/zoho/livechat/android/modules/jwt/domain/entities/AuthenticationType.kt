/*
 * Defines three authentication kinds: initialisation, renewal and API call validation.
 */
package com.zoho.livechat.android.modules.jwt.domain.entities

internal enum class AuthenticationType {
    Initialisation, Renewal, ApiCallValidation
}
