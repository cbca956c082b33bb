package app.input

import androidx.annotation.StringRes

/**
 * Wrapper for any user-entered input, to hold its value, error state, and also whether the user has 
 * interacted with it. 
 */
data class InputWrapper(
  val value: String = "",
  val hasInteracted: Boolean = false,
  @StringRes val error: Int? = null
) {
  /**
   * True only after the user has interacted and no error is set; an untouched field is false.
   */
  val isInteractedWithoutError: Boolean
    get() = error == null  && hasInteracted
}
