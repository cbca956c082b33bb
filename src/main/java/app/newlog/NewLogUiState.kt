/*
 * Immutable UI fields; the loading flag starts off and both strings start empty.
 */
package app.newlog

data class NewLogUiState(
    val isLoading: Boolean = false,
    val assetName: String = "",
    val logComment: String = "",
)
