/*
 * Answers feature and access questions for the app by combining the signed-in user's permission
 * grants with organization configuration flags held by ConfigurationStore. Instance members go
 * through isGranted, which uses the permissions of the UserDetails supplied at construction:
 * passed in directly, taken from the current store instance, or read after restoring the store
 * from a Context. Many checks are built from others. Role predicates such as isSosOnly build on
 * isSosNoResponder, and the request getters for platform permissions OR together role and feature
 * checks. Companion members ignore userDetails and read ConfigurationStore.getInstance() on each
 * call.
 */
package com.calvelia.nfresponder.apis.model.configuration.permresolvers

import android.content.Context
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.Permissions
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UploadImageResolution
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails
import app.secure.storage.PreferenceStore
/**
 * Class that is getting information from  Server configuration.
 */
class PermissionProfileResolver(private val userDetails: UserDetails) {
    /**
     * Uses the user details of the current configuration instance.
     */
    constructor() : this(ConfigurationStore.getInstance().userDetails)

    /**
     * constructor with context that is used to restore configuration.
     * @param context
     */
    constructor(context: Context) : this(ConfigurationStore.restoreAndGet(context).userDetails)

    /**
     * Both conditions must hold: the server grant and the local preference
     * "AllowCommunicationOnRoutine". The preference defaults to true when unset, so a granted user
     * is allowed until that preference is stored as false.
     */
    fun allowCommunicationOnRoutine(context: Context): Boolean {
        if (isGranted(Permissions.PermissionIds.isEnableCommunicationOnRoutine) &&
            PreferenceStore.getBoolean(
                context, "AllowCommunicationOnRoutine", true)) {
            return true
        }
        return false
    }

    /**
     * Any one of three conditions enables map projection: the user may send locations (responder
     * or active rescue), or may display users for SOS, or may display incidents for SOS.
     */
    fun allowedToUseMapProjection(): Boolean {
        return maySendLocations()
                || isGranted(Permissions.PermissionIds.isAllowedToDisplayUsersForSOS)
                || isGranted(Permissions.PermissionIds.isAllowedToDisplayIncidentsForSOS)
    }

    fun canSeeIncidentsInMap(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToDisplayIncidentsForSOS)
    }

    fun canSeeUsersInMap(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToDisplayUsersForSOS)
    }

    fun canViewTabsForClosedIncidents(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToAccessClosedIncidentsTabs)
    }

    /**
     * @return <code>true</code> if we are going to navigate to policy agreement fragment.
     */
    fun getShouldNavigatePolicyScreen(): Boolean {
        return isGranted(Permissions.PermissionIds.shouldNavigatePolicyScreen)
    }

    /**
     * Camera access is requested when the organization enables video, or when the user has any of
     * the messaging, responder, reporter or asset-search grants. isVideoEnabled is an organization
     * flag from the companion; the other checks are user grants.
     */
    fun getShouldRequestCameraPermissions(): Boolean {
        return (isVideoEnabled ||
                isViewMessagesPermission ||
                maySendMessages() ||
                isResponderRoleEnabled ||
                isReporterPermission ||
                isAllowedToSearchAddAssetsInIncident())
    }

    /**
     * The microphone is needed when the organization enables video or when the user holds either
     * push-to-talk grant, the mobile one or the SOS one.
     */
    fun getShouldRequestMicPermissions(): Boolean {
        return isVideoEnabled || isAllowedToUsePtt() || isAllowedToUsePttInSos()
    }

    /**
     * Phone-call access is requested for the SOS, reporter or responder roles, or when either
     * asset-search grant makes asset lookup available.
     */
    fun getShouldRequestPhoneCallPermissions(): Boolean {
        return isSosRoleEnabled || isReporterPermission || isResponderRoleEnabled || isAllowedToSeeAssetLookup()
    }

    /**
     * The result is false only for an SOS-only user who also lacks the view-messages grant.
     * isSosOnly already implies that the responder and reporter checks are false. For example, a
     * user with only the SOS role gets false, and the same user with view-messages gets true.
     */
    fun getShouldRequestStoragePermissions(): Boolean {
        return (!isSosOnly
                || isViewMessagesPermission
                || isResponderRoleEnabled
                || isReporterPermission)
    }

    val shouldShowMapUrl: Boolean
        get() = isGranted(Permissions.PermissionIds.shouldShowMapUrl)

    /**
     * Reads the showPolicy grant, which is separate from the grant behind
     * getShouldNavigatePolicyScreen and from showPolicyOnDashboard used by isDisplayPolicyInApp.
     */
    val shouldShowPolicyScreen: Boolean
        get() = isGranted(Permissions.PermissionIds.showPolicy)

    /**
     * Is Allowed to send to the server the proximity bluetooth.
     */
    val shouldUseBtProximity: Boolean
        get() = isGranted(Permissions.PermissionIds.shouldUseBtProximity)

    /**
     * Escort mode appears in the side menu only when the user has both the showEscortOnSideMenu
     * grant and the SOS role; either grant alone gives false.
     */
    val showEscortModeOnSideMenu: Boolean
        get() {
            val showEscortOnSideMenu =
                isGranted(Permissions.PermissionIds.showEscortOnSideMenu)
            val sosResponse = showEscortOnSideMenu && isSosRoleEnabled
            return sosResponse
        }

    val userCanDeleteLocationsNotSharedWithServer: Boolean
        get() {
            val isAllowed =
                isGranted(Permissions.PermissionIds.userCanDeleteLocationsNotSharedWithServer)
            return isAllowed
        }

    fun is3rdAssetSearchAllowed(): Boolean {
        return isGranted(Permissions.PermissionIds.show3rdAssetSearch)
    }

    fun isActiveRescuePermission(): Boolean {
        return isGranted(Permissions.PermissionIds.isActiveRescuePermission)
    }

    fun isAllowAccessToIncidentLog(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowAccessToIncidentLog)
    }

    fun isAllowAddOrEditAsset(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowAddOrEditAsset)
    }

    fun isAllowCancelIncidentFromMobilePermission(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowCancelIncidentFromMobilePermission)
    }

    fun isAllowPassiveMonitoredReporterLocationPermission(): Boolean {
        return isGranted(Permissions.PermissionIds.allowPassiveMonitoredReporterLocationPermission)
    }

    fun isAllowResponderEditFormIncidentsInAllDoneStatePermission(): Boolean {
        return isGranted(Permissions.PermissionIds.allowResponderToEditAllDoneIncidents)
    }

    fun isAllowedToChangeMobility(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToChangeMobility)
    }

    fun isAllowedToChangePassword(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToChangePassword)
    }

    fun isAllowedToDisableEquipment(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToDisableEquipmentAndTitles)
    }

    fun isAllowedToModifyTimeOrLocationAssetLogUpdate(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToModifyTimeOrLocationAssetLogUpdate)
    }

    fun isAllowedToRefuseLocationOnMessages(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToRefuseLocationOnMessages)
    }

    fun isAllowedToSearchAddAssetsInIncident(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToSearchAddAssetsInIncident)
    }

    /**
     * Either search scope is enough, whether the user may search all assets or only those in the
     * user's polygons.
     */
    fun isAllowedToSeeAssetLookup(): Boolean {
        return isGranted(Permissions.PermissionIds.isSearchAllAssets) ||
                isGranted(Permissions.PermissionIds.isSearchOnlyInUserPolygonsAssets)
    }

    fun isAllowedToSeeJournal(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToSeeJournal)
    }

    /**
     * Requires organization flag 94 as well as the user grant. shouldDisplayContactsOnDashboards
     * reads the same flag on its own.
     */
    fun isAllowedToSeeUnits(): Boolean {
        return ConfigurationStore.getInstance().orgConfigs.flagCheck(94) &&
                isGranted(Permissions.PermissionIds.isAllowedToSeeUnits)
    }

    fun isAllowedToSetContacts(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedContactScreen)
    }

    fun isAllowedToUsePtt(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToUsePttInMobile)
    }

    fun isAllowedToUsePttInSos(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToUsePttInSos)
    }

    fun isAllowedToViewClosedIncidents(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToOpenClosedIncidents)
    }

    /**
     * Is Allowed to use lookup users in incidents
     */
    val isAssetUsersLookupAllowed: Boolean
        get() = isGranted(Permissions.PermissionIds.isAssetUsersLookupAllowed)

    /**
     * Boolean flag from the organization configuration that decides if beacon locations are enabled.
     */
    val isBeaconLocationsEnabled: Boolean
        get() = ConfigurationStore.getInstance().orgConfigs.flagCheck(227, false)

    val isDebugPermission: Boolean
        get() = isGranted(Permissions.PermissionIds.isDebugPermission)
    val isDefaultAssetSearchQrScannerScreen: Boolean
        get() {
            val isDefaultQrScanner =
                isGranted(Permissions.PermissionIds.showQrScannerAsDefaultAssetLookup)
            return isDefaultQrScanner
        }

    val isDisplayPolicyInApp: Boolean
        get() {
            val isDisplayed = isGranted(Permissions.PermissionIds.showPolicyOnDashboard)
            return isDisplayed
        }

    val isDisplayQrScannerOnApp: Boolean
        get() {
            val isDisplayed = isGranted(Permissions.PermissionIds.showQrScannerOnDashboard)
            return isDisplayed
        }

    /**
     * Every instance-level grant check passes through here. It reads the UserDetails captured at
     * construction rather than fetching it again from ConfigurationStore.
     */
    fun isGranted(permissionId: Permissions.PermissionIds): Boolean {
        return userDetails.permissions.isGranted(permissionId)
    }
    // location
    /**
     * @return true unless the organization is configured to allow location only
     * while using the app.
     */
    fun isLocationAlways(): Boolean {
        // This method and isLocationWhileUsingApp read the same organization flag, so they always
        // return opposite values.
        return !ConfigurationStore.getInstance().orgConfigs.flagCheck(242)
    }

    fun isLocationWhileUsingApp(): Boolean {
        return ConfigurationStore.getInstance().orgConfigs.flagCheck(242)
    }

    val isOfflinePermission: Boolean
        get() {
            val isOffline = isGranted(Permissions.PermissionIds.isOfflinePermission)
            return isOffline
        }

    fun isOpenEventOtherLocationPermission(): Boolean {
        return isGranted(Permissions.PermissionIds.isOpenEventOtherLocationPermission)
    }

    /**
     * If user is passive (neither responder nor active rescue).
     */
    val isPassive: Boolean
        get() = !isResponderRoleEnabled && !isActiveRescuePermission()

    val isProfilePermission: Boolean
        get() {
            val isProfilePermission = true
            return isProfilePermission
        }

    val isProtectedByPatternPin: Boolean
        get() {
            val isProtectedByPatternPin =
                isGranted(Permissions.PermissionIds.isProtectIncidentsAndMessagesWithPassCode)
            return isProtectedByPatternPin
        }

    val isRegularReport: Boolean
        get() = isGranted(Permissions.PermissionIds.isRegularReportPermission)

    val isReporterPermission: Boolean
        get() {
            val isReporterPermission = isGranted(Permissions.PermissionIds.isAbleToSeeReporter)
            return isReporterPermission
        }
    /**
     * Alias of isResponderRoleEnabled; maySendLocations reads the responder role through it.
     */
    val isResponder: Boolean
        get() = isResponderRoleEnabled
    val isResponderRoleEnabled: Boolean
        get() {
            val isResponder = isGranted(Permissions.PermissionIds.isResponderRoleEnabled)
            return isResponder
        }

    fun isSearchOnlyInUserPolygonsAssets(): Boolean {
        val isOnlyAssetsInTeams =
            isGranted(Permissions.PermissionIds.isSearchOnlyInUserPolygonsAssets)
        return isOnlyAssetsInTeams
    }


    /**
     * If configuration is sos but without responder role
     */
    val isSosNoResponder: Boolean
        get() {
            val isSos = isSosRoleEnabled && !isResponderRoleEnabled
            return isSos
        }

    /**
     * Narrows isSosNoResponder further: the user has the SOS role, no responder role and no
     * reporter grant. For example, a user with both the SOS role and the reporter grant is not
     * SOS-only.
     */
    val isSosOnly: Boolean
        get() {
            val isSos = isSosNoResponder && !isReporterPermission
            return isSos
        }

    /**
     * True when the user has the SOS role or the reporter grant but not the responder role. For
     * example, the reporter grant alone gives true, while the reporter grant plus the responder
     * role gives false.
     */
    val isSosOrReporterConfiguration: Boolean
        get() {
            val isSosOrReporter = isSosRoleEnabled || isReporterPermission
            val isSosorRerNoResponder = isSosOrReporter && !isResponderRoleEnabled
            return isSosorRerNoResponder
        }

    val isSosRoleEnabled: Boolean
        get() {
            val isSosRoleEnabled = isGranted(Permissions.PermissionIds.isSosRoleEnabled)
            return isSosRoleEnabled
        }

    val isStaticLocationAllowed: Boolean
        get() = isGranted(Permissions.PermissionIds.isAllowStaticMode)

    val isStrongPasswordPolicy: Boolean
        get() {
            val isStrongPolicy =
                isGranted(Permissions.PermissionIds.isStrongPasswordPermission)
            return isStrongPolicy
        }
    val isSupervisor: Boolean
        get() {
            val isSupervisor = isGranted(Permissions.PermissionIds.isSupervisorPermission)
            return isSupervisor
        }

    val isSupportVideoInReporter: Boolean
        get() {
            val isReporterSupportVideo =
                isGranted(Permissions.PermissionIds.isSupportVideoInReporter)
            return isReporterSupportVideo
        }

    val isViewMessagesPermission: Boolean
        get() {
            val isViewMessagesPermission =
                isGranted(Permissions.PermissionIds.isViewMessagesPermission)
            return isViewMessagesPermission
        }

    /**
     * Permission to see the situation screen.
     */
    fun shouldShowSituationScreen(): Boolean {
        val isShowSituation = isGranted(Permissions.PermissionIds.isShowingSituationOption)
        return isShowSituation
    }

    /**
     * Locations may be sent by responders or by users with the active-rescue grant. isPassive is
     * exactly the negation of this result.
     */
    fun maySendLocations(): Boolean {
        return isResponder || isActiveRescuePermission()
    }

    fun maySendMessages(): Boolean {
        return isGranted(Permissions.PermissionIds.isAllowedToSendMessages)
    }

    /**
     * If going to FOREGROUND is started from BOOT receiver, granted either by the user
     * permissions or by the organization configuration.
     */
    fun setToForegroundAfterBoot(): Boolean {
        // The user grant is checked first, and organization flag 173 is read only when that grant
        // is absent, so either source alone is enough to return true.
        var isGoingForeground = userDetails.permissions
            .isGranted(Permissions.PermissionIds.isGoingForegroundOnBoot)
        if (!isGoingForeground)
            isGoingForeground = ConfigurationStore.getInstance().orgConfigs.flagCheck(173)
        return isGoingForeground
    }

    /**
     * These members need no resolver instance. Each call reads ConfigurationStore.getInstance()
     * again, so results follow the store's current organization configuration and permissions
     * rather than any captured UserDetails.
     */
    companion object {
        /**
         * List of the applications that must skipping step of Eula Policy.
         */
        private val eulaWhiteLabelList: List<String> = listOf(
            "ae.gov.doh.stayhome"
        )

        /**
         * Flag that decides if video is enable for current organization.
         * This value is read from organization configuration.
         */
        val isVideoEnabled: Boolean
            get() = ConfigurationStore.getInstance()
                .orgConfigs
                .flagCheck(78)

        /**
         * Reads flag 77 without consulting flag 78 behind isVideoEnabled, so this result does not
         * depend on whether video is enabled.
         */
        fun shouldAutoStartVideo(): Boolean {
            val autoStart =
                ConfigurationStore.getInstance()
                    .orgConfigs
                    .flagCheck(77, false)
            return autoStart
        }

        /**
         * Should display contacts on the dashboards.
         */
        fun shouldDisplayContactsOnDashboards(): Boolean {
            // Reads flag 94 alone, without the user grant that isAllowedToSeeUnits also requires.
            val flag = ConfigurationStore.getInstance()
                .orgConfigs
                .flagCheck(94)
            return flag
        }

        // CMS
        /**
         * Return enabled config for CMS text icon/text
         */
        fun cmsData(): CmsData {
            // Keys 248 and 249 are read separately, and each missing value is replaced with an
            // empty string so CmsData never holds null. For example, a configuration with only a
            // URL yields CmsData(url, "").
            val data: OrgConfigData = ConfigurationStore.getInstance().orgConfigs
            var cmsUrlValue: String? = data.get(248)
            if (cmsUrlValue == null) {
                cmsUrlValue = ""
            }
            var cmsTextValue: String? = data.get(249)
            if (cmsTextValue == null) {
                cmsTextValue = ""
            }
            return CmsData(cmsUrlValue, cmsTextValue)
        }

        /**
         * Checks the store's current permissions rather than this resolver's userDetails, because
         * companion members have no instance.
         */
        fun shouldHaveCms(): Boolean {
            return ConfigurationStore.getInstance().getPermissions()
                .isGranted(Permissions.PermissionIds.isAbleToSeeCmsOnDashboard)
        }

        /**
         * Getting from organization configuration
         * and if we have a missing or unknown value we are going to medium resolution
         * @return resolution value
         */
        val imageUploadResolution: UploadImageResolution
            get() {
                // A stored value "2" is parsed to 2 and passed to fromCode, while a non-numeric
                // value such as "high" becomes null through toIntOrNull. A missing key, a null
                // result from fromCode, or any Throwable raised during the lookup all end at
                // MEDIUM_RES below.
                val numberCode =
                    ConfigurationStore.getInstance().orgConfigs
                        .get(287)
                if (numberCode != null) {
                    try {
                        val fromCode: UploadImageResolution? =
                            UploadImageResolution.fromCode(
                                numberCode.toIntOrNull())
                        if (fromCode != null) return fromCode
                    } catch (e: Throwable) {
                        // falls back to the default resolution below
                    }
                }
                return UploadImageResolution.MEDIUM_RES
            }


        /**
         * This goal is for some exception :
         * 1. whitelisting some application so no eula is displayed.
         * 2. another is accepting some permission from Eula policy on server
         */
        fun shouldSkipEula(packageName: String): Boolean {
            // Package names are compared ignoring case. Because || short-circuits, the
            // shouldSkipEula grant is read only when no list entry matches.
            val shouldSkip: Boolean = eulaWhiteLabelList.any { whiteLabel ->
                packageName.equals(whiteLabel, ignoreCase = true)
            } || ConfigurationStore.getInstance()
                .getPermissions()
                .isGranted(Permissions.PermissionIds.shouldSkipEula)
            return shouldSkip
        }

        @JvmStatic
        fun showTechSupport(): Boolean {
            return ConfigurationStore.getInstance().orgConfigs.flagCheck(140, false)
        }

        /**
         * Display tutorials from side menu
         */
        fun showTutorialOnSideMenu(): Boolean {
            // Any non-blank value under key 219 enables the tutorials entry, and null, empty or
            // whitespace-only values disable it. The content of the value is not otherwise used.
            val isEnabled = ConfigurationStore.getInstance().orgConfigs.get(219)
            return !isEnabled.isNullOrBlank()
        }

        /**
         * Define a tab to jump when is arrived on incident details.
         *
         * @return -1 as default
         */
        @JvmStatic
        fun tabToJumpToWhenAcknowledge(): Int {
            // A stored "3" gives 3, while a missing key or a non-numeric value such as "abc" gives
            // -1.
            val tabIndex = ConfigurationStore.getInstance().orgConfigs.get(244)
            return tabIndex?.toIntOrNull() ?: -1
        }

        /**
         * Define a tab to jump when is on scene on incident details.
         * @return 0 as default
         */
        @JvmStatic
        fun tabToJumpToWhenOnScene(): Int {
            // A stored "2" gives 2, while a missing key or a non-numeric value gives 0. Unlike the
            // acknowledge case, the fallback here is a non-negative index.
            val tabIndex =  ConfigurationStore.getInstance().orgConfigs.get(196)
            return tabIndex?.toIntOrNull() ?: 0
        }

        @JvmStatic
        fun showGroupIcon() : Boolean{
            return ConfigurationStore.getInstance().orgConfigs.flagCheck(168, false)
        }

        /**
         *  If configuration is required to skip dialing when pressing sos button
         */
        @JvmStatic
        fun skipDialingOnSos(): Boolean {
            return ConfigurationStore.getInstance().orgConfigs.
            flagCheck(195, false)
        }

        @JvmStatic
        fun isAllowedToGoOfflineWhenInIncidents(): Boolean {
            return ConfigurationStore.getInstance().orgConfigs
                .flagCheck(180)
        }

        /**
         * @return <code>true</code> if beacon locations are enabled by the organization,
         * <code>false</code> in any other case.
         */
        fun beaconLocationsEnabled(): Boolean {
            // Reads the same flag with the same arguments as the instance property
            // isBeaconLocationsEnabled, so both return the same value; this form needs no resolver
            // instance.
            return ConfigurationStore.getInstance().orgConfigs
                .flagCheck(227,false)
        }

        @JvmStatic
        fun preferAddressOverCoordinates(): Boolean {
            return ConfigurationStore.getInstance().orgConfigs
                .flagCheck(167)
        }

        /**
         * Carries the URL and text produced by cmsData; both fields are non-null, and either may
         * be empty.
         */
        data class CmsData(val cmsIconUrl: String, val cmsText: String)
    }
}
