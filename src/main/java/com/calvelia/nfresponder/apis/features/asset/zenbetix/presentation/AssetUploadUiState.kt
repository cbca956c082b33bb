/*
 * Models the upload screen as one of four states: loading, an image-upload dialog, loaded match
 * results, or an error.
 */
package com.calvelia.nfresponder.apis.features.asset.zenbetix.presentation

sealed interface AssetUploadUiState {
    data object Loading : AssetUploadUiState

    /**
     * isDialogShown defaults to true, so a plain ImageUpload() starts with the dialog open.
     */
    data class ImageUpload(
        val isDialogShown: Boolean = true
    ) : AssetUploadUiState

    data class Loaded(
        val assets: List<AssetUiModel> = emptyList(),
        val assetImageUrl: String = "",
        val numOfMatches: Int = 0,
        val isImageQualityBad: Boolean = false
    ) : AssetUploadUiState {
        data class AssetUiModel(
            val name: String,
            val imageUrl: String,
            val scorePercentage: String,
            val scoreType: ScoreType
        )

        /**
         * Sorts each match into one of three bands, alongside its scorePercentage text.
         */
        enum class ScoreType {
            LOW,
            MEDIUM,
            HIGH
        }
    }

    data class Error(
        val errorMessage: Int,
        val errorCode: String? = null
    ) : AssetUploadUiState
}
