/*
 * Turns an organisation's location settings into per-app-state location policies, and maps a work
 * status to the app state those policies are keyed by. Each enabled setting becomes one policy,
 * chosen by its setting type name, with its rate and an accuracy parsed from the accuracy level
 * name. Disabled settings are logged and dropped. Settings of any other type are dropped without a
 * log. The two converters share this filtering and differ only in whether the list is wrapped with
 * the organisation id.
 */
package com.calvelia.nfresponder.apis.features.policies.model.mapper

import com.calvelia.nfresponder.apis.features.policies.model.AppLocationPolicy
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy
import com.calvelia.nfresponder.apis.features.policies.model.OrgSettingsDto
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import logging.Logger

/**
 * Matching is exact and case-sensitive, so "low" or an empty name falls through to None.
 */
fun String.mapToAccuracy(): LocationAccuracy {
    return when (this) {
        "Low" -> LocationAccuracy.Low
        "Balanced" -> LocationAccuracy.Balanced
        "High" -> LocationAccuracy.High
        else -> LocationAccuracy.None
    }
}

/**
 * The result is marked disabled = false because disabled entries were already removed. Policies
 * keep the entity order, and repeated setting types are all kept.
 */
fun OrgSettingsDto.toDomainAndNotDisabled(): AppLocationPolicy {
    val appLocationPolicies = mutableListOf<AppStatePolicy>()
    // map is used only for its side effects; its returned list is discarded.
    locationSettingsEntities.map {
        if (it.disabled.not()) {
            // "Generic" maps to Routine. For example, a "Generic" setting with accuracy "High"
            // becomes Routine(rate, High).
            val policy = when (it.settingType.name) {
                "InSOSMode" -> AppStatePolicy.InSOS(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                "EnRoute" -> AppStatePolicy.EnRoute(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                "OnScene" -> {
                    AppStatePolicy.OnScene(
                        it.rate,
                        it.accuracy.accuracyLevelName.mapToAccuracy()
                    )
                }
                "Generic" -> AppStatePolicy.Routine(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                else -> null
            }
            policy?.let { appStatePolicy -> appLocationPolicies.add(appStatePolicy) }
        } else {
            Logger.log("App setting is disabled: $it")
        }
    }
    return AppLocationPolicy(
        organizationId = organizationId,
        state = appLocationPolicies,
        disabled = false
    )
}

fun OrgSettingsDto.toDomainPolicyListAndNotDisabled(): List<AppStatePolicy> {
    val appStatePolicies = mutableListOf<AppStatePolicy>()
    locationSettingsEntities.map {
        if (it.disabled.not()) {
            val policy = when (it.settingType.name) {
                "InSOSMode" -> AppStatePolicy.InSOS(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                "EnRoute" -> AppStatePolicy.EnRoute(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                "OnScene" -> {
                    AppStatePolicy.OnScene(
                        it.rate,
                        it.accuracy.accuracyLevelName.mapToAccuracy()
                    )
                }
                "Generic" -> AppStatePolicy.Routine(
                    it.rate,
                    it.accuracy.accuracyLevelName.mapToAccuracy()
                )
                else -> null
            }
            policy?.let { appStatePolicy -> appStatePolicies.add(appStatePolicy) }
        } else {
            Logger.log("App setting is disabled: $it")
        }
    }
    return appStatePolicies
}

/**
 * EN_ROUTE and IN_ESCORT both give EnRoute. Any status not listed here, such as a new enum value,
 * becomes Silent.
 */
fun SystemState.WorkStatus.toAppState(): AppState =
    when (this) {
        SystemState.WorkStatus.PANIC -> AppState.InSOS
        SystemState.WorkStatus.EN_ROUTE, SystemState.WorkStatus.IN_ESCORT -> AppState.EnRoute
        SystemState.WorkStatus.ON_SCENE -> AppState.OnScene
        SystemState.WorkStatus.ROUTINE -> AppState.Routine
        else -> AppState.Silent
    }
