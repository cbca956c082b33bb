/*
 * Holds a dispatch phone number and a center name, which Gson maps from DispatchPhone and
 * DisplayName.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class CallCenterData(
    @SerializedName("DispatchPhone") var dispatchNumber: String?,
    @SerializedName( "DisplayName") var dispatchCenter: String?
) {
    companion object {
        /**
         * empty always returns this same instance, with both fields blank strings rather than
         * null.
         */
        private val EMPTY = CallCenterData("", "")
        val empty : CallCenterData
            get() = EMPTY
    }
}
