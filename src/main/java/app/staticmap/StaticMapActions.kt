/*
 * Sealed static map actions; its one case requests loading the map image for a provider.
 */
package app.staticmap

sealed interface StaticMapActions {
    data class LoadStaticMapImage(
        val shouldUseWeltalin: Boolean,
        val mapProvider: String,
    ) : StaticMapActions
}
