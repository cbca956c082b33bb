/*
 * Works out which Android permissions and device settings each permission group covers, how
 * strongly each is needed under the current organisation flags and profile grants, and whether the
 * device has granted it. pairsFor sends each PermissionEntry to a builder that pairs a
 * PermissionDef (name plus MANDATORY, RECOMMENDED or NOT_REQUIRED) with a PermissionState read
 * from the Activity. getActionablePermissions wraps these pairs in PermissionValue items, and the
 * other public methods filter that list to decide whether to prompt, which names to request and
 * whether a rationale is pending. Most flag checks read ConfigurationStore when its instance is
 * valid and fall back to the injected ConfigStore otherwise. The builders keep no results of their
 * own, so each call reads configuration and system state again.
 */
package app.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.permissions2.PermissionDef
import app.permissions2.PermissionState
import app.permissions2.PermissionValue
import app.store.ConfigStore
import com.calvelia.nfresponder.apis.features.common.isBatteryOptimizationIgnored
import com.calvelia.nfresponder.apis.features.common.isLocationEnabled
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionEntry
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionStatus
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.shouldUseWeltalin
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Bound to one Activity, which every grant and rationale query goes through. Being a KoinComponent
 * lets it inject the fallback configuration source without a constructor argument.
 */
class PermissionChecker(private val activity: Activity) : KoinComponent {

    /**
     * Injected lazily, so ConfigStore is only resolved the first time a check runs while
     * ConfigurationStore has no valid instance.
     */
    private val resolverLazy = inject<ConfigStore>()

    private fun getResolver(): ConfigStore = resolverLazy.value

    /**
     * One resolver per checker, used for profile grants. The companion function builds its own
     * resolver instead.
     */
    private val profileResolver = PermissionProfileResolver()

    /**
     * Delegates to the companion check, so flag 294 alone makes this true.
     */
    private fun isSosRequired(): Boolean {
        return isSosOrNoResponder()
    }

    /**
     * A true result makes Bluetooth mandatory and gives the activity recognition entry a fixed
     * granted pair.
     */
    fun isWeltalinMode(): Boolean {
        return ConfigurationStore.instance.shouldUseWeltalin()
    }

    /**
     * True when any entry holding a mandatory permission is not fully granted, even if it is not
     * location related, or when location services are off. Each areRequiredGranted call rebuilds
     * the whole actionable list.
     */
    fun needsLocationPrompt(): Boolean {
        areRequiredGranted()
        isLocationEnabled(activity)
        return !areRequiredGranted() || !isLocationEnabled(activity)
    }


    /**
     * Each PermissionEntry becomes one PermissionValue in enum order before filtering and sorting.
     */
    fun getActionablePermissions(): List<PermissionValue> {
        val fromEntries = PermissionEntry.entries.map { entry ->
            PermissionValue(entry = entry, permissions = pairsFor(entry))
        }

        // An entry is kept only if at least one of its defs is not NOT_REQUIRED, so an empty pair
        // list is always dropped. For example, with location services on, that entry's single def
        // is NOT_REQUIRED and it disappears. sortedBy on a Boolean puts false first and is stable,
        // so entries that are not yet granted come first and keep their enum order.
        return fromEntries
            .filter { it.permissions.any { (def, _) -> def.status != PermissionStatus.NOT_REQUIRED } }
            .sortedBy { it.areRequiredPermissionsGranted(activity) }
    }

    /**
     * Only entries reporting a mandatory permission are checked. With none left, all() on the
     * empty list returns true. The default argument rebuilds the list from live state on every
     * call.
     */
    fun areRequiredGranted(requiredPermissions: List<PermissionValue> = getActionablePermissions()) = requiredPermissions.filter { permission ->
        permission.hasMandatoryPermission()
    }.all { permission ->
        permission.areRequiredPermissionsGranted(activity)
    }

    /**
     * Unlike areRequiredGranted, recommended entries count too. An empty list gives true.
     */
    fun areAllGranted(requiredPermissions: List<PermissionValue>) = requiredPermissions.all { permission ->
        permission.areRequiredPermissionsGranted(activity)
    }

    /**
     * Gathers the missing permission names of the given entries, as the PermissionValue reports
     * them, into one array for a request call.
     */
    fun getRequestedPermissions(permissionValues: List<PermissionValue>, excludeLocation: Boolean): Array<String?> {
        // && binds tighter than ||, so this reads (not one of the three location entries) ||
        // !excludeLocation. With excludeLocation false every entry passes; with true, the
        // foreground, background and location services entries are dropped.
        return permissionValues.filter { item ->
            item.entry != PermissionEntry.FOREGROUND_LOCATION && item.entry != PermissionEntry.BACKGROUND_LOCATION && item.entry != PermissionEntry.LOCATION_SERVICES || !excludeLocation
        }.flatMap {
            it.getMissingPermissionNames(activity)
        }.toTypedArray()
    }

    /**
     * Lists every def's name whatever its status or grant state, including names such as
     * "LOCATION_SERVICES" that are not Android permissions.
     */
    fun getPermissionStrings(permission: PermissionValue): Array<String> {
        return permission.permissions.map {
            it.first.permission
        }.toTypedArray()
    }

    fun getActivity(): Activity = activity

    /**
     * Precondition: the permission must be in requiredPermissions, since first throws
     * NoSuchElementException when nothing matches.
     */
    fun isPermissionPending(requiredPermissions: List<PermissionValue>, permission: PermissionValue): Boolean {
        val permissionValue = requiredPermissions.first { permissionValue ->
            permissionValue == permission
        }
        // Pending means at least one permission is not granted and either Android would show a
        // rationale or the def asks for one regardless.
        return permissionValue.permissions.any { (def, _) ->

            ContextCompat.checkSelfPermission(activity, def.permission) != PackageManager.PERMISSION_GRANTED &&
                (activity.shouldShowRequestPermissionRationale(def.permission) || def.isAlwaysRationale)
        }
    }

    /**
     * Branch order sets priority: the SOS check wins, then flag 294, then video support, then PTT.
     * Only when all four are false is the microphone not required.
     */
    private fun microphoneStatus(): PermissionStatus {
        return when {
            isSosRequired() -> PermissionStatus.MANDATORY
            isFlag294Enabled() -> PermissionStatus.MANDATORY
            profileResolver.isSupportVideoInReporter -> PermissionStatus.RECOMMENDED
            profileResolver.isAllowedToUsePtt() ->
                PermissionStatus.RECOMMENDED

            else -> PermissionStatus.NOT_REQUIRED
        }
    }

    /**
     * Same order as the microphone without the PTT branch, so PTT alone never asks for the camera.
     */
    private fun cameraStatus(): PermissionStatus {
        return when {
            isSosOrNoResponder() -> PermissionStatus.MANDATORY
            isFlag294Enabled() -> PermissionStatus.MANDATORY
            profileResolver.isSupportVideoInReporter -> PermissionStatus.RECOMMENDED
            else -> PermissionStatus.NOT_REQUIRED
        }
    }

    private fun notificationStatus(): PermissionStatus {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // never ask for it.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PermissionStatus.NOT_REQUIRED
        } else {
            if (isFlag294Enabled()) {
                PermissionStatus.MANDATORY
            } else {
                PermissionStatus.RECOMMENDED
            }
        }
    }

    /**
     * Never NOT_REQUIRED, so the phone entry always stays in the actionable list.
     */
    private fun phoneStatus(): PermissionStatus {
        return if (isFlag294Enabled()) {
            PermissionStatus.MANDATORY
        } else {
            PermissionStatus.RECOMMENDED
        }
    }

    private fun mediaImagesStatus(): PermissionStatus {
        return if (isFlag294Enabled()) {
            PermissionStatus.MANDATORY
        } else {
            PermissionStatus.RECOMMENDED
        }
    }

    private fun mediaVideoStatus(): PermissionStatus {
        return if (isFlag294Enabled()) {
            PermissionStatus.MANDATORY
        } else {
            PermissionStatus.RECOMMENDED
        }
    }

    /**
     * Any one of four sources is enough. For example, Weltalin mode with every flag and PTT grant
     * off still gives MANDATORY.
     */
    private fun bluetoothStatus(): PermissionStatus {
        return if (isFlag227Enabled() || isPttAllowedInSos() || isPttAllowedInMobile() || isWeltalinMode()) {
            PermissionStatus.MANDATORY
        } else {
            PermissionStatus.NOT_REQUIRED
        }
    }

    /**
     * Checked case by case, the outcome depends only on flag 242: off gives MANDATORY and on gives
     * RECOMMENDED, whether or not passive location is allowed.
     */
    private fun backgroundLocationStatus(): PermissionStatus {
        return if (isFlag242Disabled() && isPassiveLocationAllowed()) {
            PermissionStatus.MANDATORY
        } else if (isFlag242Enabled() && isPassiveLocationAllowed()) {
            PermissionStatus.RECOMMENDED
        } else if (isFlag242Disabled() && !isPassiveLocationAllowed()) {
            PermissionStatus.MANDATORY
        } else if (isFlag242Enabled() && !isPassiveLocationAllowed()) {
            PermissionStatus.RECOMMENDED
        } else {
            PermissionStatus.MANDATORY

        }
    }

    /**
     * Only flag 242 on together with passive location allowed gives RECOMMENDED. Every other
     * combination, including flag on without passive location, gives MANDATORY.
     */
    private fun foregroundLocationStatus(): PermissionStatus {
        return if (isFlag242Disabled() && isPassiveLocationAllowed()) {
            PermissionStatus.MANDATORY
        } else if (isFlag242Enabled() && isPassiveLocationAllowed()) {
            PermissionStatus.RECOMMENDED
        } else if (isFlag242Disabled() && !isPassiveLocationAllowed()) {
            PermissionStatus.MANDATORY
        } else if (isFlag242Enabled() && !isPassiveLocationAllowed()) {
            PermissionStatus.MANDATORY
        } else {
            PermissionStatus.MANDATORY
        }
    }

    /**
     * The flag helpers read the live organisation config when ConfigurationStore is valid, and
     * otherwise ask ConfigStore for the same flag number.
     */
    private fun isFlag294Enabled(): Boolean {
        return if (ConfigurationStore.isInstanceValid) {
            ConfigurationStore.instance.orgConfigs.flagCheck(294)
        } else {
            getResolver().isConfigEnabled(294)
        }
    }

    private fun isFlag242Enabled(): Boolean {
        return if (ConfigurationStore.isInstanceValid) {
            ConfigurationStore.instance.orgConfigs.flagCheck(242)
        } else {
            getResolver().isConfigEnabled(242)
        }
    }

    /**
     * Always the negation of isFlag242Enabled, read from the same source.
     */
    private fun isFlag242Disabled(): Boolean {
        return if (ConfigurationStore.isInstanceValid) {
            !ConfigurationStore.instance.orgConfigs.flagCheck(242)
        } else {
            !getResolver().isConfigEnabled(242)
        }
    }

    /**
     * The two sources are queried differently: the profile resolver takes the permission id
     * object, while ConfigStore takes its id value.
     */
    private fun isPassiveLocationAllowed(): Boolean {
        return if (ConfigurationStore.isInstanceValid) {
            profileResolver.isGranted(Permissions.PermissionIds.allowPassiveMonitoredReporterLocationPermission)
        } else {
            getResolver().isPermissionEnabled(Permissions.PermissionIds.allowPassiveMonitoredReporterLocationPermission.id)
        }
    }

    /**
     * Unlike the flag helpers, the PTT checks always use the profile resolver, with no ConfigStore
     * fallback.
     */
    private fun isPttAllowedInMobile(): Boolean {
        return profileResolver.isGranted(Permissions.PermissionIds.isAllowedToUsePttInMobile)
    }

    private fun isPttAllowedInSos(): Boolean {
        return profileResolver.isGranted(Permissions.PermissionIds.isAllowedToUsePttInSos)
    }

    private fun isFlag227Enabled(): Boolean {
        return if (ConfigurationStore.isInstanceValid) {
            ConfigurationStore.instance.orgConfigs.flagCheck(227)
        } else {
            getResolver().isConfigEnabled(227)
        }
    }

    /**
     * isRelational takes Android's rationale flag, which is false both before the first request
     * and after the user has chosen not to be asked again.
     */
    private fun permissionState(permission: String): PermissionState {
        return PermissionState(
            isGranted = ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED,
            isRelational = activity.shouldShowRequestPermissionRationale(permission),
        )
    }

    /**
     * In Weltalin mode the state is fixed to granted without asking the system. Otherwise there are
     * no pairs, so the entry is filtered out of the actionable list.
     */
    private fun activityRecognitionPairs(): List<Pair<PermissionDef, PermissionState>> {
        return if (isWeltalinMode()) {
            listOf(
                PermissionDef(
                    Manifest.permission.ACTIVITY_RECOGNITION,
                    PermissionStatus.MANDATORY,
                    false,
                ) to PermissionState(
                    true,
                    false,
                ),
            )
        } else {
            listOf()
        }
    }

    /**
     * The def's status follows the device setting. When location is on, the def is NOT_REQUIRED
     * and its state granted, so getActionablePermissions drops the entry. When location is off, it
     * becomes MANDATORY with granted false.
     */
    private fun locationServicesPairs(): List<Pair<PermissionDef, PermissionState>> {
        return if (isLocationEnabled(activity)) {
            listOf(
                PermissionDef("LOCATION_SERVICES", PermissionStatus.NOT_REQUIRED, false) to PermissionState(
                    isLocationEnabled(activity),
                    false,
                ),
            )
        } else {
            listOf(
                PermissionDef("LOCATION_SERVICES", PermissionStatus.MANDATORY, false) to PermissionState(
                    isLocationEnabled(activity),
                    false,
                ),
            )
        }
    }

    /**
     * When optimization is already ignored, the empty list removes the entry entirely. Otherwise
     * the state re-reads the same check, so it normally reports not granted.
     */
    private fun batteryOptimizationPairs(): List<Pair<PermissionDef, PermissionState>> {
        return if (isBatteryOptimizationIgnored(activity)) {
            listOf()
        } else {
            listOf(
                PermissionDef("DISABLE_BATTERY_OPTIMIZATION", PermissionStatus.MANDATORY, false) to
                    PermissionState(
                        isBatteryOptimizationIgnored(activity),
                        false,
                    ),
            )
        }
    }

    private fun microphonePairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(
            PermissionDef(Manifest.permission.RECORD_AUDIO, microphoneStatus()) to permissionState(Manifest.permission.RECORD_AUDIO),
        )
    }

    private fun cameraPairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(PermissionDef(Manifest.permission.CAMERA, cameraStatus()) to permissionState(Manifest.permission.CAMERA))
    }

    /**
     * Each Bluetooth def shares one status, so all of them are needed or none are.
     */
    private fun bluetoothPairs(): List<Pair<PermissionDef, PermissionState>> {
        // Below Android 12 only legacy BLUETOOTH is listed. BLUETOOTH_CONNECT, SCAN and ADVERTISE are
        // runtime permissions from Android 12 on.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            listOf(PermissionDef(Manifest.permission.BLUETOOTH, bluetoothStatus()) to permissionState(Manifest.permission.BLUETOOTH))
        } else {
            listOf(
                PermissionDef(Manifest.permission.BLUETOOTH, bluetoothStatus()) to permissionState(Manifest.permission.BLUETOOTH),
                PermissionDef(Manifest.permission.BLUETOOTH_CONNECT, bluetoothStatus()) to permissionState(
                    Manifest.permission.BLUETOOTH_CONNECT,
                ),
                PermissionDef(Manifest.permission.BLUETOOTH_SCAN, bluetoothStatus()) to permissionState(Manifest.permission.BLUETOOTH_SCAN),
                PermissionDef(Manifest.permission.BLUETOOTH_ADVERTISE, bluetoothStatus()) to permissionState(
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                ),
            )
        }
    }

    private fun notificationPairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(
            PermissionDef(Manifest.permission.POST_NOTIFICATIONS, notificationStatus()) to permissionState(
                Manifest.permission.POST_NOTIFICATIONS,
            ),
        )
    }

    /**
     * Branches run from the newest API down, so the first match wins. API 34 and up add
     * READ_MEDIA_VISUAL_USER_SELECTED with the images status, API 33 splits images and video, and
     * older devices fall back to READ_EXTERNAL_STORAGE.
     */
    private fun mediaPairs(): List<Pair<PermissionDef, PermissionState>> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                PermissionDef(Manifest.permission.READ_MEDIA_IMAGES, mediaImagesStatus()) to permissionState(
                    Manifest.permission.READ_MEDIA_IMAGES,
                ),
                PermissionDef(Manifest.permission.READ_MEDIA_VIDEO, mediaVideoStatus()) to permissionState(
                    Manifest.permission.READ_MEDIA_VIDEO,
                ),
                PermissionDef(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, mediaImagesStatus()) to
                    permissionState(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
                PermissionDef(Manifest.permission.READ_MEDIA_IMAGES, mediaImagesStatus()) to permissionState(
                    Manifest.permission.READ_MEDIA_IMAGES,
                ),
                PermissionDef(Manifest.permission.READ_MEDIA_VIDEO, mediaVideoStatus()) to permissionState(
                    Manifest.permission.READ_MEDIA_VIDEO,
                ),
            )

            else -> listOf(
                PermissionDef(Manifest.permission.READ_EXTERNAL_STORAGE, mediaImagesStatus()) to permissionState(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                ),
            )
        }
    }

    /**
     * Coarse and fine location both take the same status, so the group is never half required.
     */
    private fun foregroundLocationPairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(
            PermissionDef(Manifest.permission.ACCESS_COARSE_LOCATION, foregroundLocationStatus()) to permissionState(
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            PermissionDef(Manifest.permission.ACCESS_FINE_LOCATION, foregroundLocationStatus()) to permissionState(
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
        )
    }

    private fun backgroundLocationPairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(
            PermissionDef(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                backgroundLocationStatus(),
            ) to permissionState(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        )
    }

    private fun phonePairs(): List<Pair<PermissionDef, PermissionState>> {
        return listOf(PermissionDef(Manifest.permission.CALL_PHONE, phoneStatus()) to permissionState(Manifest.permission.CALL_PHONE))
    }

    /**
     * This when is an expression over an enum and must be exhaustive, so adding a PermissionEntry
     * fails to compile until it gets a builder here.
     */
    private fun pairsFor(permissionEntry: PermissionEntry): List<Pair<PermissionDef, PermissionState>> {
        return when (permissionEntry) {
            PermissionEntry.CAMERA -> cameraPairs()
            PermissionEntry.MICROPHONE -> microphonePairs()
            PermissionEntry.BLUETOOTH -> bluetoothPairs()
            PermissionEntry.NOTIFICATIONS -> notificationPairs()
            PermissionEntry.MEDIA -> mediaPairs()
            PermissionEntry.PHONE_CALLS -> phonePairs()
            PermissionEntry.FOREGROUND_LOCATION -> foregroundLocationPairs()
            PermissionEntry.BACKGROUND_LOCATION -> backgroundLocationPairs()
            PermissionEntry.ACTIVITY_RECOGNITION -> activityRecognitionPairs()
            PermissionEntry.LOCATION_SERVICES -> locationServicesPairs()
            PermissionEntry.DISABLE_BATTERY_OPTIMIZATION -> batteryOptimizationPairs()
        }
    }

    companion object {

        /**
         * && binds tighter than ||, so the result is flag 294 || (flag 78 && any SOS role). For
         * example, with flag 294 off, flag 78 on and isSosOnly true, the result is true. With flag
         * 78 off, roles do not matter. This reads ConfigurationStore.instance directly, with no
         * ConfigStore fallback.
         */
        fun isSosOrNoResponder(): Boolean {
            val resolver = PermissionProfileResolver()
            return ConfigurationStore.instance.orgConfigs.flagCheck(294) ||
                ConfigurationStore.instance.orgConfigs.flagCheck(78) &&
                (
                    resolver.isSosRoleEnabled ||
                        resolver.isSosOnly ||
                        resolver.isSosNoResponder
                    )
        }
    }
}
