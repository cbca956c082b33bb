/*
 * Maps the server's SOS query status codes "0" to "3" to named outcomes for Gson parsing.
 */
package com.calvelia.nfresponder.apis.features.sos.model

import com.google.gson.annotations.SerializedName

enum class Status {
    @SerializedName("0")
    Success,
    @SerializedName("1")
    NotFound,
    @SerializedName("2")
    Closed,
    @SerializedName("3")
    MissingOriginId
}
