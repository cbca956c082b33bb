package app.location

import android.content.Context

/**
 * Whether the app is in the background. The application sets it from its process lifecycle
 * (ON_START / ON_STOP); until the first ON_START the app counts as in the background.
 */
class BackgroundState(private val context: Context) {

    @Volatile
    private var background = true

    fun setBackground(inBackground: Boolean) {
        background = inBackground
    }

    fun isInBackground(): Boolean = background

    /**
     * Background notices (such as policy updates) are only posted while the app is in the
     * background; in the foreground the screens show the change themselves.
     */
    fun isEnabled(): Boolean = background
}
