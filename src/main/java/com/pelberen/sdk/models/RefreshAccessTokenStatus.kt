package com.pelberen.sdk.models

/**
 * Result of refreshing the access token; accessToken is set only on success.
 */
class RefreshAccessTokenStatus(val isSuccess: Boolean) {
    var accessToken: String? = null
}
