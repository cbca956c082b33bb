package permissions

import policy.DebugFlagPolicy

class PermissionState private constructor() {
    private val state = DebugFlagPolicy()

    companion object {
        // Built on first use; lazy is synchronized by default, so only one instance is ever
        // created.
        private val instance : PermissionState by lazy {
           PermissionState()
        }

        fun getInstance() = instance

        fun isResponder() : Boolean = getInstance().state.isResponder()

        fun isActiveRescuePermission() : Boolean = getInstance().state.isActiveRescuePermission()
    }
}
