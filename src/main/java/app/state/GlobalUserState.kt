package app.state

import android.content.Context
import app.secure.storage.PreferenceStore
import com.calvelia.nfresponder.apis.features.policies.model.AppState
import com.calvelia.nfresponder.apis.features.policies.model.mapper.toAppState
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import java.util.PriorityQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger

/**
 *  AppState for user.
 *
 *  When an incident finishes, the appState will be changed based on the next active incident
 *  in the priority queue.
 */
class GlobalUserState(private val context: Context) {

  /**
   * Initialized before the incidents queue exists, so loadAppState must not touch the queue.
   */
  private val mutableState: MutableStateFlow<AppState> = MutableStateFlow(loadAppState())
  private val state: StateFlow<AppState> = mutableState.asStateFlow()

  private val incidents = PriorityQueue<IncidentState>()

  /**
   * Runs after incidents is initialized because property initializers and init blocks run in
   * declaration order; moving this block above the queue would leave it null here.
   */
  init {
    loadIncidents()
    // Reconciles the stored state with the loaded queue, so a stale stored state gives way to the
    // top incident.
    updateStateFromIncidents()
    Logger.tag("GlobalUserState").info("GlobalUserState initialized with appState: ${mutableState.value}, incidents: ${incidents.size}")
  }

  private fun loadAppState(): AppState {
    // Fallback used when nothing is stored or the stored name is no longer an AppState constant.
    val defaultValue = if (PermissionProfileResolver().isPassive) AppState.Silent else AppState.Routine

    val persistedStateName = PreferenceStore.getString(
      context, "global_user_app_state", defaultValue.name
    )

    return try {
      AppState.valueOf(persistedStateName)
    } catch (e: IllegalArgumentException) {
      Logger.tag("GlobalUserState").warn("Invalid persisted AppState: $persistedStateName, defaulting to ${defaultValue.name}")
      defaultValue
    }
  }

  private fun loadIncidents() {
    val persistedIncidentsString = PreferenceStore.getString(
      context, "global_user_incidents", ""
    )

    if (persistedIncidentsString.isEmpty()) {
      return
    }

    try {
      // Stored as comma-separated id:StateName pairs, e.g. "42:InSOS,7:EnRoute". Entries without
      // exactly one colon, a numeric id or a known state name are skipped.
      persistedIncidentsString.split(",").forEach { incidentStr ->
        val parts = incidentStr.split(":")
        if (parts.size == 2) {
          val incidentId = parts[0].toLongOrNull()
          val stateName = parts[1]

          if (incidentId != null) {
            try {
              val appState = AppState.valueOf(stateName)
              incidents.offer(IncidentState(incidentId, appState))
            } catch (e: IllegalArgumentException) {
              Logger.tag("GlobalUserState").warn("Invalid AppState name in persisted incidents: $stateName")
            }
          }
        }
      }

      Logger.tag("GlobalUserState").info("Loaded ${incidents.size} persisted incidents")
    } catch (e: Exception) {
      Logger.tag("GlobalUserState").error(e, "Error loading persisted incidents")
      // Drops any partly loaded entries so the queue is not left half-filled.
      incidents.clear()
    }
  }

  private fun persistAppState(appState: AppState) {
    PreferenceStore.putString(
      context, "global_user_app_state", appState.name
    )
    Logger.tag("GlobalUserState").info("Persisted AppState: ${appState.name}")
  }

  private fun persistIncidents() {
    // Iteration follows heap order, not priority order; loading offers every entry again, so the
    // stored order does not matter.
    val incidentsString = incidents.joinToString(",") { incident ->
      formatIncident(incident)
    }

    PreferenceStore.putString(
      context, "global_user_incidents", incidentsString
    )

    Logger.tag("GlobalUserState").info("Persisted ${incidents.size} incidents")
  }

  private fun formatIncident(incident: IncidentState) = "${incident.incidentId}:${incident.appState.name}"

  fun resetState() {
    val defaultValue = if (PermissionProfileResolver().isPassive) AppState.Silent else AppState.Routine
    incidents.clear()
    mutableState.value = defaultValue
    persistAppState(defaultValue)
    // Also clear persisted incidents
    persistIncidents()
    Logger.tag("GlobalUserState").info("AppState cleared to ${defaultValue.name} and all incidents removed")
  }

  /**
   * Updates the app state based on the highest priority incident in the queue.
   * If there are no incidents, sets the state to Silent in passive mode, otherwise to Routine.
   * If incidents exist, updates the state based on the highest priority incident's state.
   * Only updates if the state would actually change.
   */
  fun updateStateFromIncidents() {
    val defaultState = if (PermissionProfileResolver().isPassive) AppState.Silent else AppState.Routine
    // The head has the smallest rank, so InSOS wins over EnRoute, which wins over OnScene.
    val topIncident = incidents.peek() // Get highest priority incident without removing it
    val newState = topIncident?.appState ?: defaultState

    // Skips the preference write when the state is unchanged.
    if (mutableState.value != newState) {
      Logger.tag("GlobalUserState").info("Priority-based state change: ${mutableState.value} -> $newState (based on ${incidents.size} incidents)")
      mutableState.value = newState
      persistAppState(newState)
    }
  }

  fun getAppState(): AppState = mutableState.value

  fun getStateFlow(): StateFlow<AppState> = state

  fun removeIncident(incidentId: Long) {
    // Try to find and remove the incident with the matching ID
    val wasRemoved = incidents.removeIf { it.incidentId == incidentId }
    if (wasRemoved) {
      persistIncidents()
      Logger.tag("GlobalUserState").info("Removed incident $incidentId from tracking")
      updateStateFromIncidents()
    } else {
      Logger.tag("GlobalUserState").info("Attempted to remove incident $incidentId but it was not found in tracking")
    }
  }

  fun updateIncident(appState: AppState, incidentId: Long) {
    // In passive reporter mode only Silent and InSOS are accepted.
    if (PermissionProfileResolver().isPassive && appState != AppState.Silent && appState != AppState.InSOS) {
      Logger.tag("GlobalUserState").info("Passive reporter mode: Ignoring attempt to set incident $incidentId to state $appState (only Silent and InSOS are allowed)")
      return
    }

    // Check if the state has lower priority than OnScene
    val shouldRemove = appState.rankOf() > AppState.OnScene.rankOf()

    // Ranks above OnScene (Routine, Default, Silent) are never queued, so the queue only holds
    // InSOS, EnRoute and OnScene, and in passive mode only InSOS.
    if (shouldRemove) {
      // Remove the incident instead of adding/updating it
      val wasRemoved = incidents.removeIf { it.incidentId == incidentId }
      if (wasRemoved) {
        persistIncidents()
        Logger.tag("GlobalUserState").info("Removed incident $incidentId with low priority state $appState (below OnScene threshold)")
        updateStateFromIncidents()
      } else {
        Logger.tag("GlobalUserState").info("Skipped adding incident $incidentId with low priority state $appState (below OnScene threshold)")
      }
      return
    }

    // Remove the argument incident if we already know it and re-add it with updated data.
    incidents.removeIf { it.incidentId == incidentId }

    // Add the incident with its new state.
    val incident = IncidentState(incidentId, appState)
    // PriorityQueue cannot reorder an entry in place, so a changed state is removed and offered
    // again to land at its new position; the removeIf above keeps one entry per id.
    incidents.offer(incident)

    persistIncidents()
    Logger.tag("GlobalUserState").info("Updated incident $incidentId to state $appState")
    updateStateFromIncidents()
  }
  fun updateFromStatus(statusCode: Int, incidentId: Long) {
    // Raw codes go through the same passive and threshold rules as direct updates.
    val status = SystemState.getOrCreateInstance().statusForCode(statusCode)
    val appState = status.toAppState()
    updateIncident(appState, incidentId)
  }

  companion object {
    /**
     * Lower rank means higher priority; the queue head is the entry with the smallest rank.
     */
    private fun AppState.rankOf(): Int {
      return when (this) {
        AppState.InSOS -> 1
        AppState.EnRoute -> 2
        AppState.OnScene -> 3
        // Routine is never added to the priority queue. We use Routine as fallback state of the app,
        // that is overwritten by the top-priority incident in the priority queue.
        AppState.Routine -> 4
        AppState.Default -> 5
        // Silent has the lowest priority
        AppState.Silent -> 6
      }
    }
  }

  private data class IncidentState(val incidentId: Long, val appState: AppState) : Comparable<IncidentState> {
    override fun compareTo(other: IncidentState): Int {
      // Only the rank is compared, so incidents with the same state tie and any of them may be the
      // head; the resulting app state is the same either way.
      return appState.rankOf().compareTo(other.appState.rankOf())
    }
  }
}
