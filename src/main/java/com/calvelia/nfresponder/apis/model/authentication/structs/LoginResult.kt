/*
 * Wraps a login response: the MobileUser object of its JSON body becomes the user details, a null
 * or empty body keeps blank details, and success follows their validity.
 */
package com.calvelia.nfresponder.apis.model.authentication.structs

import app.net.ApiResponse
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails

class LoginResult(val httpRetcode: ApiResponse?) {
    val isSuccess: Boolean
        get() = (userDetails.isValid)

    var userDetails: UserDetails

    init {
        userDetails = UserDetails()
        if (httpRetcode != null && !httpRetcode.body.isNullOrEmpty()) {
            val json = httpRetcode.body()
            userDetails = UserDetails().fromJson(json.optJSONObject("MobileUser"))
        }
    }
}
