/*
 * Stores whether the running-man indicator is shown and tells one listener when it is set.
 */
package permissions

import android.content.Context
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import app.secure.storage.PreferenceStore

object RunningManPreference {
    /**
     * Only one listener is kept, and setOnChange replaces the previous one.
     */
    private var onChange: (Boolean) -> Unit = ::noOp

    private fun noOp(show: Boolean) {}

    private fun isRescueOrResponder() : Boolean {
        val resolver = PermissionProfileResolver()
        return resolver.isActiveRescuePermission() || resolver.isResponder
    }

    fun setOnChange(listener: (Boolean) -> Unit) {
        onChange = listener
    }
    fun setShowRunningMan(context: Context, show: Boolean) {
        PreferenceStore.putBoolean(context, "ShowRunningManKey", show)
        onChange(show)
    }
    /**
     * When nothing has been stored yet, the default is true for rescue-permission or responder
     * profiles.
     */
    fun isShowRunningMan(context: Context): Boolean = PreferenceStore.getBoolean(context, "ShowRunningManKey", isRescueOrResponder())
}
