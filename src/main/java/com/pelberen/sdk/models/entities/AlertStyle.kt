/*
 * Holds separate alert settings for receivers and for the triggering user, read by Gson.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

class AlertStyle {
    @SerializedName("receivers")
    var receivers: AlertData? = null

    @SerializedName("triggering_user")
    var triggeringUser: AlertData? = null
}
