/*
 * Pairs UI state with domain state; equality compares both fields.
 */
package app.resources

data class ViewModelState<T, A>(
    val uiState: T,
    val domainState: A
)
