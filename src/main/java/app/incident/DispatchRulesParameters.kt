/*
 * Holds the search, waiting and skip times in minutes for dispatch rules, each read by Gson from
 * its own key.
 */
package app.incident

import com.google.gson.annotations.SerializedName

data class DispatchRulesParameters(
    @SerializedName("SearchTimeInMin")
    val searchTimeInMin: Int,
    @SerializedName("WaitingTimeInMin")
    val waitingTimeInMin: Int,
    @SerializedName("SkipTimeInMin")
    val skipTimeInMin: Int
) {
    companion object {
        /**
         * All three fields are -1 here, and empty always returns this one instance.
         */
        private val EMPTY = DispatchRulesParameters(-1, -1, -1)
        val empty : DispatchRulesParameters
            get() = EMPTY
    }
}
