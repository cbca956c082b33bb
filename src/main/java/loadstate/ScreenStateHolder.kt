package loadstate

import app.ui2.asEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import app.login.ConfigResult
import app.login.InitialResult
import app.login.ScreenState

/**
 * Holds the [ScreenState] as a [StateFlow] and changes it through [MutableStateFlow.update].
 */
class ScreenStateHolder {

    /**
     * Starts from a default ScreenState, so new collectors get a value at once.
     */
    private val mutableState = MutableStateFlow(ScreenState())
    /** Reactive state - observe this from the activity. */
    val state: StateFlow<ScreenState> = mutableState.asStateFlow()

    // ── Update functions ─────────────────────────────────────────────────────

    fun updateSsoFlag(hasSSO: Boolean) =
        mutableState.update { state.value.copy(ssoFlag = hasSSO) }

    fun setInitialResult(initialResult: InitialResult) =
        mutableState.update { state.value.copy(initialResult = initialResult) }

    /**
     * Only the request result is wrapped with asEvent; the SSO flag and the initial result are
     * stored as they are.
     */
    fun setRequestResult(requestResult: ConfigResult) =
        mutableState.update { state.value.copy(requestResult = requestResult.asEvent()) }
}
