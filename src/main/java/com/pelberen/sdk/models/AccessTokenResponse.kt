package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the OAuth token endpoint for a password grant.
 */
class AccessTokenResponse {
    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("id_token")
    var idToken: String? = null

    @SerializedName("token_type")
    var tokenType: String? = null

    /** Lifetime of the access token in seconds. */
    @SerializedName("expires_in")
    var expiresIn: Long = 0
}
