/*
 * Gson body for device make, device name and model, under capitalised keys.
 */
package firebase.userupdates

import com.google.gson.annotations.SerializedName

data class DeviceDetails(
    @SerializedName("Make") val make: String,
    @SerializedName("Device") val device: String,
    @SerializedName("Model") val model: String
)
