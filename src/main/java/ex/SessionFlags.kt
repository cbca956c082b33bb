package ex

/** Whether the visitor's chat session is tracked, so that ending a chat also ends the session's state. */
object SessionFlags {
    @JvmStatic
    @Volatile
    var isEnabled: Boolean = true
}
