/*
 * Describes the location-update settings for each app state: every policy carries its AppState
 * tag, a rate and a LocationAccuracy. Default and Silent are fixed singletons, while Routine,
 * EnRoute, OnScene and InSOS take their rate and accuracy from the caller.
 */
package com.calvelia.nfresponder.apis.features.policies.model

/**
 * The private constructor limits subclasses to those declared here. Each subclass fixes its own
 * identifier, so callers choose only the rate and accuracy.
 */
sealed class AppStatePolicy private constructor(
    val identifier: AppState,
    open val rate: Long,
    open val accuracy: LocationAccuracy
) {

    data object Default : AppStatePolicy(
        identifier = AppState.Default, rate = 60, accuracy = LocationAccuracy.Balanced
    )

    data class Routine(
        override val rate: Long,
        override val accuracy: LocationAccuracy
    ) : AppStatePolicy(
        identifier = AppState.Routine, rate = rate, accuracy = accuracy
    )

    data class EnRoute(
        override val rate: Long,
        override val accuracy: LocationAccuracy
    ) : AppStatePolicy(
        identifier = AppState.EnRoute, rate = rate, accuracy = accuracy
    )

    data class OnScene(
        override val rate: Long,
        override val accuracy: LocationAccuracy
    ) : AppStatePolicy(
        identifier = AppState.OnScene, rate = rate, accuracy = accuracy
    )

    data class InSOS(
        override val rate: Long,
        override val accuracy: LocationAccuracy
    ) : AppStatePolicy(
        identifier = AppState.InSOS, rate = rate, accuracy = accuracy
    )

    data object Silent : AppStatePolicy(
        identifier = AppState.Silent, rate = 0, accuracy = LocationAccuracy.None
    )

}
