/*
 * Groups the permissions that belong to one PermissionEntry, pairing each definition with its
 * stored state, and orders groups so those still missing mandatory grants come first. Ordering and
 * allRequiredGranted use the stored flags, so they match the system only after refreshGrantStates
 * has rewritten them. getMissingPermissionNames and areRequiredPermissionsGranted query the system
 * directly instead. LOCATION_SERVICES and DISABLE_BATTERY_OPTIMIZATION are read as device settings
 * through helper functions rather than as runtime permissions. Entries with status NOT_REQUIRED
 * are left out of every missing or required check.
 */
package app.permissions2

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.common.isBatteryOptimizationIgnored
import com.calvelia.nfresponder.apis.features.common.isLocationEnabled
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionEntry
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionStatus

data class PermissionValue(

    @SerializedName("PermissionEntry")
    val entry: PermissionEntry,

    @SerializedName("permissions")
    val permissions: List<Pair<PermissionDef, PermissionState>> = emptyList(),

    @SerializedName("isNew")
    var isNew: Boolean = true,

    @SerializedName("wasRequested")
    var wasRequested: Boolean = false,

    ) : Comparable<PermissionValue> {

    /**
     * Lower numbers sort first. With an empty list the first test fails and the vacuous checks
     * give 4. Example: a granted MANDATORY entry plus an ungranted RECOMMENDED one makes
     * onlyRecommendedMissing true and allRequiredGranted false, so the priority is 2.
     */
    private fun priority(): Int = when {
        hasUngrantedMandatory()              -> 1   // always first
        onlyRecommendedMissing() &&
                !allRequiredGranted()            -> 2   // then recommended-only
        allRequiredGranted() &&
                hasMandatoryPermission()         -> 3   // finished, sorted
        // Once everything required is granted, onlyRecommendedMissing is vacuously true, so this
        // case catches every finished group without a MANDATORY entry. The ordinal + 20 fallback
        // is reached only when an ungranted required entry is neither MANDATORY nor RECOMMENDED.
        allRequiredGranted() &&
                onlyRecommendedMissing()         -> 4   // finished, sorted
        else                                 -> entry.ordinal + 20
    }


    /**
     * LOCATION_SERVICES and DISABLE_BATTERY_OPTIMIZATION are read from their settings. Every other
     * name goes to checkSelfPermission.
     */
    private fun isPermissionMissing(activity: Context, it: Pair<PermissionDef, PermissionState>) : Boolean =
        if (it.first.permission == "LOCATION_SERVICES") !isLocationEnabled(activity)
        else if (it.first.permission == "DISABLE_BATTERY_OPTIMIZATION") !isBatteryOptimizationIgnored(activity)
        else
            ContextCompat.checkSelfPermission(
                activity,
                it.first.permission
            ) != PackageManager.PERMISSION_GRANTED

    /**
     * A negative result puts this value first; for example, priority 1 against 3 gives -2. The
     * priorities are small, so the subtraction cannot overflow.
     */
    override fun compareTo(other: PermissionValue): Int = priority() - other.priority()    // internal sorting

    /** Return a list of permission NAMES that are still missing (mandatory + optional) */
    fun getMissingPermissionNames(activity: Context): List<String> =
        permissions
            .filter { it.first.status != PermissionStatus.NOT_REQUIRED   }
            .filter { isPermissionMissing(activity, it) }
            .map { it.first.permission }

    /** List the names of all permissions whose status is not NOT_REQUIRED */
    fun getRequiredPermissionNames(): List<String> =
        permissions
            .filter { it.first.status != PermissionStatus.NOT_REQUIRED }
            .map { it.first.permission }

    /**
     * Reads only the stored isGranted flags, and returns true when no entry is required.
     */
    fun allRequiredGranted(): Boolean =
        permissions
            .filter { it.first.status != PermissionStatus.NOT_REQUIRED }
            .all { it.second.isGranted }

    /** Like allRequiredGranted, but checks the current system state instead of the stored flags */
    fun areRequiredPermissionsGranted(context: Context): Boolean =
        permissions
            .filter { it.first.status != PermissionStatus.NOT_REQUIRED }
            .all {
                // Uses the same three-way split as isPermissionMissing, but tests for granted
                // instead of missing.
                when (it.first.permission) {
                    "LOCATION_SERVICES" -> isLocationEnabled(context)
                    "DISABLE_BATTERY_OPTIMIZATION" -> isBatteryOptimizationIgnored(context)
                    else -> ContextCompat.checkSelfPermission(
                        context,
                        it.first.permission
                    ) == PackageManager.PERMISSION_GRANTED
                }
            }

    /**
     * Looks at status alone, whether or not the entry is granted.
     */
    fun hasMandatoryPermission(): Boolean =
        permissions
            .any { it.first.status == PermissionStatus.MANDATORY }

    /**
     * Any single ungranted MANDATORY entry is enough to give the group priority 1.
     */
    fun hasUngrantedMandatory(): Boolean =
        permissions
            .any { it.first.status == PermissionStatus.MANDATORY && !it.second.isGranted }

    /**
     * True when nothing required is missing, since all on an empty filter is true; priority pairs
     * it with allRequiredGranted to tell cases 2 and 4 apart.
     */
    fun onlyRecommendedMissing(): Boolean =
        permissions
            .filter { it.first.status != PermissionStatus.NOT_REQUIRED && !it.second.isGranted }
            .all { it.first.status == PermissionStatus.RECOMMENDED }

    /* -------------------------------------------------------------------------
 * Housekeeping - refresh isGranted / isRelational after runtime requests
 * ------------------------------------------------------------------------- */
    fun refreshGrantStates(activity: Activity) {
        // Rewrites the state objects inside the pairs in place, including entries whose status is
        // NOT_REQUIRED; the list itself is not replaced.
        permissions.forEach { (def, state) ->
            when (def.permission) {
                "LOCATION_SERVICES" -> {
                    state.isGranted = isLocationEnabled(activity)
                    // Settings entries never get a rationale flag.
                    state.isRelational = false
                }

                "DISABLE_BATTERY_OPTIMIZATION" -> {
                    state.isGranted = isBatteryOptimizationIgnored(activity)
                    state.isRelational = false
                }

                else -> {
                    state.isGranted = ContextCompat.checkSelfPermission(
                        activity,
                        def.permission
                    ) == PackageManager.PERMISSION_GRANTED

                    // Set when the system asks for a rationale or when the definition forces one
                    // through isAlwaysRationale.
                    state.isRelational =
                        activity.shouldShowRequestPermissionRationale(def.permission) ||
                                def.isAlwaysRationale
                }
            }
        }
    }
}
