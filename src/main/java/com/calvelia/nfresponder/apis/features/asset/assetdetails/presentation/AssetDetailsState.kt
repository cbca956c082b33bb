/*
 * Holds immutable UI state for an asset details screen, with one nested model per tab; every
 * property is a val, so any change means building a new instance, for example with copy.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.presentation

/**
 * Every field has a default, so AssetDetailsState() is a valid empty state: not loading, assetId
 * null, and all tab lists empty.
 */
data class AssetDetailsState(
    val isLoading: Boolean = false,
    val shouldShowErrorDialog: Boolean = false,
    val assetId: Long? = null,
    val name: String = "",
    val detailsTabState: DetailsTabUiModel = DetailsTabUiModel(),
    val linksTabState: LinksTabUiModel = LinksTabUiModel(),
    val galleryTabState: GalleryTabUiModel = GalleryTabUiModel(),
    val logTabState: LogsTabUiModel = LogsTabUiModel()
) {
    data class DetailsTabUiModel(
        val imageUrl: String = "",
        val dynamicInfo: List<Pair<String, String>> = emptyList(),
        val comments: String = ""
    )

    data class GalleryTabUiModel(
        val imageUrls: List<String> = emptyList()
    )

    data class LinksTabUiModel(
        val watchLists: List<String> = emptyList()
    )

    /**
     * This isLoading is separate from the screen-level flag, so the logs tab can show loading on
     * its own.
     */
    data class LogsTabUiModel(
        val isLoading: Boolean = false,
        val logs: List<LogItem> = emptyList()
    ) {
        /**
         * Because the class is sealed, a when expression over LogItem is exhaustive once it covers
         * Log and Incident, and adding a new variant makes each such expression fail to compile
         * until it handles it.
         */
        sealed class LogItem {

            data class Log(
                val logName: String,
                val actionIconUrl: String,
                val logTime: String,
                val location: String
            ) : LogItem()
            data class Incident(
                val title: String,
                val actionDescription: String,
                val incidentKindIconUrl: String,
                val actionIconUrl: String,
                val location: String,
                val logTime: String
            ) : LogItem()


        }
    }
}
