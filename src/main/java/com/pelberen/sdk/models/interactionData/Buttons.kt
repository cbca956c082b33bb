/*
 * Holds the optional ok, close, sos and submit buttons. Sos and submit have private setters, so
 * only Gson reflection fills them.
 */
package com.pelberen.sdk.models.interactionData

import com.google.gson.annotations.SerializedName

class Buttons{
    @SerializedName("ok")
    var ok: Ok? = null

    @SerializedName("close")
    var close: Close? = null

    @SerializedName("sos")
    var sos: Sos? = null
        private set

    @SerializedName("submit")
    var submit: Submit? = null
        private set
}
