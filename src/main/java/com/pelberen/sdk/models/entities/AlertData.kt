/*
 * Gson-mapped alert settings: alert text, a text-to-speech flag, a style name and a sound name.
 */
package com.pelberen.sdk.models.entities

import com.google.gson.annotations.SerializedName

class AlertData {
    @SerializedName("alert")
    var alert: String? = null

    @SerializedName("tts")
    var isTts = false

    @SerializedName("style")
    var style: String? = null

    @SerializedName("sound")
    var sound: String? = null
}
