/*
 * Immutable UI flag holder; isLoading stays false until a copy sets it.
 */
package app.developer

data class DeveloperUiState(
    val isLoading: Boolean = false,
)
