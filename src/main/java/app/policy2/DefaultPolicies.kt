/*
 * Builds a fixed list of four app-state policies, each pairing a numeric value with a location
 * accuracy level.
 */
package app.policy2

import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy

val defaultPolicies = listOf(
	AppStatePolicy.InSOS(60L, LocationAccuracy.High),
	AppStatePolicy.EnRoute(60L, LocationAccuracy.High),
	AppStatePolicy.OnScene(300L, LocationAccuracy.Balanced),
	AppStatePolicy.Routine(360L, LocationAccuracy.Low),
)
