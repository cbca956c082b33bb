package app.snackbar

import app.resources.StringResource
import app.resources.UiText

/**
 * Types that can be provided in a snackbar message.
 */
sealed interface SnackbarMessage {

    /**
     * Used for when the snackbar should be cleared.
     */
    @Suppress("DataClassDefaultToString")
    data object None: SnackbarMessage


    /**
     * Basic snackbar message with no actions, just dismissal.
     * [title] is optional, [message] is required and [dismiss] defaults to doing nothing.
     */
    data class InfoMessage(
        val title: UiText? = null,
        val message: UiText,
        val dismiss: () -> Unit = {}
    ): SnackbarMessage
    /**
     * Message for use when you want to provide an action that user is allowed to take.
     * [action] will always only be one.
     */
    data class ActionMessage(
        val title: UiText? = null,
        val message: UiText,
        val actionText: StringResource? = null,
        val action: () -> Unit
    ): SnackbarMessage
    /**
     * For use when you want to provide a decision that user is allowed to take.
     */
    data class TwoActionMessage(
        val title: UiText? = null,
        val message: UiText,
        val positiveActionText: StringResource? = null,
        val negativeActionText: StringResource? = null,
        val positiveAction: () -> Unit,
        val negativeAction: () -> Unit,
    ): SnackbarMessage
}
