/*
 * Gson wrapper for a list of assets stored under the key Assets.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class AssetsSection(
    @SerializedName("Assets")
    val assets: List<Asset>
) {
    companion object {
        /**
         * empty always returns this one shared instance, which holds no assets.
         */
        private val EMPTY = AssetsSection(listOf())
        val empty : AssetsSection
            get() = EMPTY
    }
}
