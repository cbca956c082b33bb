/*
 * Outcome of an asset search: a result, no matches, an image-quality failure, or an error flagged
 * as timeout, IO, or coded.
 */
package app.search

import com.calvelia.nfresponder.apis.features.asset.domain.AssetSearchResult

sealed interface SearchState {
    data class Success(val assetSearchResult: AssetSearchResult) : SearchState
    data object NoResultsFound : SearchState
    data object BadImageQuality : SearchState
    data class Error(
        val isTimeout: Boolean = false,
        val isJavaIO: Boolean = false,
        val code: String? = null
    ) : SearchState
}
