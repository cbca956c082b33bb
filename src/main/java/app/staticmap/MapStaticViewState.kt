/*
 * Static map screen state, defaulting to loading with no image URL yet.
 */
package app.staticmap

data class MapStaticViewState(
    val isLoading: Boolean = true,
    val imageUrl: String = "",
    val unableToRetrieveLocation: Boolean = false,
)
