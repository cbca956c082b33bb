package ex

/** Whether the app is taking a screenshot to offer it in the chat, so that the prompt is not shown twice. */
object ScreenshotPromptState {
    @JvmStatic
    @Volatile
    var isScreenshotInProgress: Boolean = false
}
