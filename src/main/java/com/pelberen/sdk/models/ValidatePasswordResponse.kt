/*
 * Maps the valid JSON key to a nullable flag that stays null when unset.
 */
package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

data class ValidatePasswordResponse(

    @SerializedName("valid")
    val valid: Boolean? = null
)
