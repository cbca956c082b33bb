package app.resources

import androidx.annotation.StringRes

/**
 * Text for the UI, given either as a literal string or as a string resource resolved at display
 * time (see resolveText).
 */
sealed interface UiText

data class PlainText(val value: String) : UiText

data class StringResource(@StringRes val id: Int) : UiText
