/*
 * Sealed set of two actions: ClearFocus, and UpdateKeyboard, which carries a show flag.
 */
package app.forgotpass

sealed interface FocusAction {
    data object ClearFocus : FocusAction
    data class UpdateKeyboard(val show: Boolean) : FocusAction
}
