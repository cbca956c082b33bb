/*
 * Holds the screen's loading flag, which starts true; withLoading returns a changed copy.
 */
package app.assetlookup

data class UiAssetLookUpState(
    val isLoading: Boolean = true
) {

    fun withLoading(isLoading: Boolean): UiAssetLookUpState =
        UiAssetLookUpState(isLoading = isLoading)
}
