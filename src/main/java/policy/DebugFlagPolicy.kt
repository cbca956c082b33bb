package policy

import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver

/**
 * Answers the role questions of PermissionState from the current user's permission profile, read
 * afresh at each call.
 */
class DebugFlagPolicy {
    fun isResponder(): Boolean = PermissionProfileResolver().isResponder

    fun isActiveRescuePermission(): Boolean = PermissionProfileResolver().isActiveRescuePermission()
}
