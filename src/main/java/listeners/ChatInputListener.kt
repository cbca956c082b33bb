package listeners

/** Told when the chat's input field gains or loses the focus. */
interface ChatInputListener {
    fun onFocusChanged(isFocused: Boolean)
}
