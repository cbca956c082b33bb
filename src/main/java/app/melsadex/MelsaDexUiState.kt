/*
 * Immutable screen state. The defaults describe an idle screen with an empty query and no results.
 */
package app.melsadex

import zenbelor.ui.components.UserUiModel

data class MelsaDexUiState(
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<UserUiModel> = emptyList()
)
