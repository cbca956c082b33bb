package com.pelberen.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Version codes the server publishes for an application: the oldest one still allowed and the
 * newest one available.
 */
class VersionModel {
    @SerializedName("minimumCode")
    var minimumCode: Int = 0

    @SerializedName("latestCode")
    var latestCode: Int = 0
}
