/*
 * The lowercase constant names are the JSON strings, because Gson matches enum names when no
 * SerializedName is given.
 */
package com.pelberen.sdk.models.interactionData

enum class ButtonType {
    button,
    sos_button
}
