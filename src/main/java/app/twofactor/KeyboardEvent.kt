/*
 * Events that either clear focus or show or hide the keyboard.
 */
package app.twofactor

sealed interface KeyboardEvent {
    data object ClearFocus : KeyboardEvent
    data class UpdateKeyboard(val show: Boolean) : KeyboardEvent
}
