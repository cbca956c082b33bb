package mapping

import com.calvelia.nfresponder.apis.features.policies.database.model.AppStatePolicyEntity
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.AppStatePolicy
import com.calvelia.nfresponder.apis.features.policies.model.LocationAccuracy

// Conversions between stored policy rows and policies; enum values are stored by name.

fun AppStatePolicy.toEntity(): AppStatePolicyEntity =
    AppStatePolicyEntity(identifier = identifier.name, rate = rate, accuracy = accuracy.name)

/**
 * The policy this row stores. An unknown accuracy reads as None; an unknown identifier, or Silent,
 * gives Silent, and Default gives Default, whose values are fixed.
 */
fun AppStatePolicyEntity.toPolicy(): AppStatePolicy {
    val accuracy = LocationAccuracy.entries.firstOrNull { it.name == accuracy } ?: LocationAccuracy.None
    return when (AppState.entries.firstOrNull { it.name == identifier }) {
        AppState.InSOS -> AppStatePolicy.InSOS(rate, accuracy)
        AppState.EnRoute -> AppStatePolicy.EnRoute(rate, accuracy)
        AppState.OnScene -> AppStatePolicy.OnScene(rate, accuracy)
        AppState.Routine -> AppStatePolicy.Routine(rate, accuracy)
        AppState.Default -> AppStatePolicy.Default
        AppState.Silent, null -> AppStatePolicy.Silent
    }
}
