/*
 * Event wrapping a nullable, privately held list of location updates.
 */
package events

import com.pelberen.sdk.models.presence.UserSynchLocationUpdate

class SynchLocationUpdates(private val synchLocationUpdates: List<UserSynchLocationUpdate>?)
