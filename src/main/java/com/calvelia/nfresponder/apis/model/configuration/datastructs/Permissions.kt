/*
 * Tracks which numeric permission IDs a user has been granted. fromJson adds every entry of a JSON
 * array to a set that always starts with a placeholder value. isGranted checks an enum constant's
 * ID against that set, and toJson writes the non-negative IDs back out in ascending order. A
 * single shared DebugShadow keeps a separate map of forced true or false values per permission.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

import org.json.JSONArray

class Permissions {
    /**
     * Each constant carries the numeric ID that isGranted looks for; the IDs skip values and 1176
     * is declared after 1178, so code must use id rather than ordinal.
     */
    enum class PermissionIds(internal val id: Int) {
        isAbleToSeeReporter(800),
        isSosRoleEnabled(801),
        isResponderRoleEnabled(802),
        isOfflinePermission(803),
        isOpenEventOtherLocationPermission(806),
        isOpenEventWithAutoDispatchPermission(807),
        isOpenEventWithSelfDispatchPermission(808),
        isRegularReportPermission(809),
        isSupervisorPermission(810),
        isViewMessagesPermission(811),
        isActiveRescuePermission(812),
        isAllowedToSeeUnits(813),
        isAllowStaticMode(1103),
        isAllowedToOpenClosedIncidents(1105),
        isShowingSituationOption(1114),
        isAllowedToDisplayUsersForSOS(1115),
        isAllowedToDisplayIncidentsForSOS(1116),
        isAllowedToAccessClosedIncidentsTabs(1118),
        isDebugPermission(1119),
        isEnableCommunicationOnRoutine(1121),
        isAllowCancelIncidentFromMobilePermission(1124),
        isAllowedToSendMessages(1125),
        isProtectIncidentsAndMessagesWithPassCode(1126),
        isAllowedContactScreen(1128),
        isStrongPasswordPermission(1129),
        isGoingForegroundOnBoot(1131),
        isAllowedToSearchAddAssetsInIncident(1132),
        isAllowedToUsePttInMobile(1135),
        isLDUserPTTFeature(1136),
        isAllowedToDisableEquipmentAndTitles(1138),
        isAllowedToAddIncidentComment(1139),
        isAllowAddOrEditAsset(1140),
        isSearchAllAssets(1141),
        isSupervisorAllowedToJoinIncidents(1142),
        isSearchOnlyInUserPolygonsAssets(1143),
        isAllowedToAddForms(1145),
        isAllowedToModifyTimeOrLocationAssetLogUpdate(1147),
        allowResponderToEditAllDoneIncidents(1148),
        isAllowAccessToIncidentLog(1150),
        showEscortOnSideMenu(1152),
        isAllowedToChangePassword(1154),
        isAllowedToUsePttInSos(1157),
        isAllowedToSeeJournal(1160),
        isAllowedToChangeMobility(1164),
        isAbleToSeeCmsOnDashboard(1166),
        isAllowedToRefuseLocationOnMessages(1167),
        shouldSkipEula(1168),
        showPolicy(1169),
        showPolicyOnDashboard(1170),
        showQrScannerAsDefaultAssetLookup(1171),
        showQrScannerOnDashboard(1172),
        userCanDeleteLocationsNotSharedWithServer(1173),
        shouldUseBtProximity(1175),
        isAssetUsersLookupAllowed(1178),
        isSupportVideoInReporter(1176),
        show3rdAssetSearch(1179),
        allowPassiveMonitoredReporterLocationPermission(1180),
        shouldShowMapUrl(1181),
        shouldNavigatePolicyScreen(1182),
        isSupportCallInReporter(1189),
        zenbeTixVideo(1191)
    }

    /**
     * Starting with the placeholder means the set is never empty, and because fromJson only adds,
     * permissions from repeated calls accumulate.
     */
    private val permissionMap: HashSet<Int> = hashSetOf<Int>()
            .apply {
                add(ALWAYS_GRANTED_PLACEHOLDER)
            }

    fun fromJson(jsonArray: JSONArray): Permissions = apply {
        (0 until jsonArray.length()).fold(this.permissionMap){ data, indx -> data.apply { add(jsonArray.optInt(indx, -1)) } }
    }

    /**
     * True only when the constant's ID arrived through fromJson; the placeholder matches no
     * constant.
     */
    fun isGranted(permission: PermissionIds): Boolean = permission.id in permissionMap

    //The debug shadow is being used to set fake permissions.
    class DebugShadow() {
        private val force = HashMap<PermissionIds, Boolean>()
        operator fun get(permissionId: PermissionIds): Boolean? = force[permissionId]
        /**
         * Passing null removes the override, so get returns null again rather than false.
         */
        operator fun set(permissionId: PermissionIds, forced: Boolean?){
            forced?.also {
                force[permissionId] = forced
            } ?: run {
                force.remove(permissionId)
            }
        }
        fun clear() = force.clear()
    }

    fun toJson(): JSONArray = JSONArray().apply {
        // The placeholder is non-negative, so it is written as well, and output is sorted
        // ascending whatever the insertion order.
        permissionMap.filter { it >= 0 }.sorted().forEach { put(it) }
    }

    companion object {

        private const val ALWAYS_GRANTED_PLACEHOLDER = Int.MAX_VALUE // not in PermissionIds, added here as fake value

        /**
         * One instance shared by every Permissions object; its overrides persist until clear or a
         * null set.
         */
        val debugShadow = DebugShadow()

    }

}
