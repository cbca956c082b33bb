/*
 * Gson fills the user types list from the user_types key; callers can read it but not reassign it.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.userProfile.UserType

class UserTypesResponse {
    @SerializedName("user_types")
    var userTypes: List<UserType>? = null
        private set
}
