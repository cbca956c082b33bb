package app.login

/**
 * Progress of the sign-in screen's initial setup.
 */
sealed interface InitialResult {
    /** Setup has not started. */
    data object None : InitialResult
    data object Loading : InitialResult
    data object Error : InitialResult
}
