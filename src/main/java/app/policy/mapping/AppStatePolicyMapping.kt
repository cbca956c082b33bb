/*
 * Converts stored app state policies to domain policies and back, choosing the policy type from
 * the stored identifier string. The stored accuracy text is matched against LocationAccuracy
 * names. A default accuracy is used when nothing matches.
 */
package app.policy.mapping

import com.calvelia.nfresponder.apis.features.policies.database.model.AppStatePolicyEntity
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy

/**
 * Accuracy is the first LocationAccuracy entry whose name contains the stored text, ignoring case.
 * For example, "high" gives High. With no match, EnRoute, InSOS and OnScene fall back to High,
 * while Routine and unknown identifiers fall back to Balanced. Silent ignores the stored rate and
 * accuracy.
 */
fun AppStatePolicyEntity.toPolicy(): AppStatePolicy {
    return when (identifier) {
        "EnRoute" -> {
            val accuracy = LocationAccuracy.entries.firstOrNull { it.name.contains(accuracy, ignoreCase = true) }
                ?: LocationAccuracy.High
            AppStatePolicy.EnRoute(rate, accuracy)
        }
        "InSOS" -> {
            val accuracy = LocationAccuracy.entries.firstOrNull { it.name.contains(accuracy, ignoreCase = true) }
                ?: LocationAccuracy.High
            AppStatePolicy.InSOS(rate, accuracy)
        }
        "OnScene" -> {
            val accuracy = LocationAccuracy.entries.firstOrNull { it.name.contains(accuracy, ignoreCase = true) }
                ?: LocationAccuracy.High
            AppStatePolicy.OnScene(rate, accuracy)
        }
        "Silent" -> AppStatePolicy.Silent
        "Routine" -> {
            val accuracy = LocationAccuracy.entries.firstOrNull { it.name.contains(accuracy, ignoreCase = true) }
                ?: LocationAccuracy.Balanced
            AppStatePolicy.Routine(rate, accuracy)
        }
        else -> {
            // Unknown identifiers fall back to Routine
            val accuracy = LocationAccuracy.entries.firstOrNull { it.name.contains(accuracy, ignoreCase = true) }
                ?: LocationAccuracy.Balanced
            AppStatePolicy.Routine(rate, accuracy)
        }
    }
}

/**
 * Stores enum names, so reading them back through toPolicy needs identifier.name to be one of the
 * strings toPolicy matches; any other name comes back as Routine.
 */
fun AppStatePolicy.toEntity(): AppStatePolicyEntity{
    return AppStatePolicyEntity(
        identifier = identifier.name,
        rate = rate,
        accuracy = accuracy.name
    )
}
