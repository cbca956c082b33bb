/*
 * Gson-mapped button description shared by Ok, Close, Sos and Submit. Keys missing from the JSON
 * keep their defaults, so order and timer read 0.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

/**
 * sos_button - идентификатор SOS кнопки
 */
open class Button {
    @SerializedName("id")
    val id: String? = null
    @SerializedName("order")
    val order: Int = 0
    @SerializedName("type")
    val type: ButtonType? = null
    @SerializedName("text")
    val text: String? = null
    @SerializedName("timer")
    val timer: Int = 0
}
