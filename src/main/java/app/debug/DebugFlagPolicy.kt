package app.debug

import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver

/**
 * Decides whether a debugging feature may be switched. Turning it off is always allowed; turning
 * it on needs the debug permission in the user's profile, read at each call.
 */
class DebugFlagPolicy {
    fun allows(enabled: Boolean): Boolean = !enabled || PermissionProfileResolver().isDebugPermission
}
