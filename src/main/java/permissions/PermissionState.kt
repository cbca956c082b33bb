/*
 * Process-wide permission lookups backed by one lazily created instance, plus a count of started
 * screens.
 */
package permissions

import policy.DebugFlagPolicy
import java.util.concurrent.atomic.AtomicInteger

class PermissionState private constructor() {
    private val state = DebugFlagPolicy()

    companion object {
        // by lazy is synchronized by default, so concurrent first calls still create only one
        // instance.
        @get:JvmName("instanceValue") private val instance : PermissionState by lazy {
           PermissionState()
        }

        fun getInstance() = instance

        fun isResponder() : Boolean = getInstance().state.isResponder()

        fun isActiveRescuePermission() : Boolean = getInstance().state.isActiveRescuePermission()

        /**
         * How many of the app's screens are between onStart and onStop; each screen reports both.
         */
        private val startedActivities = AtomicInteger(0)

        fun onActivityStarted() {
            startedActivities.incrementAndGet()
        }

        fun onActivityStopped() {
            // Clamps at zero, so a stop without a matching start cannot drive the count negative.
            startedActivities.updateAndGet { count -> if (count > 0) count - 1 else 0 }
        }
    }
}
