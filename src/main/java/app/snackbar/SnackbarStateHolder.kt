package app.snackbar

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the current snackbar message. Starts with, and is cleared back to, [SnackbarMessage.None].
 */
class SnackbarStateHolder {
    val state: MutableStateFlow<SnackbarMessage> = MutableStateFlow(SnackbarMessage.None)
    suspend fun clearMessage(){
        state.emit(SnackbarMessage.None)
    }
    suspend fun showMessage(type: SnackbarMessage){
        // StateFlow ignores a value equal to the current one, so an identical repeated message is
        // dropped.
        state.emit(type)
    }
}
