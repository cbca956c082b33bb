/*
 * Event carrying a non-null list of user presence updates.
 */
package events

import com.pelberen.sdk.models.presence.UserSynchPresenceUpdate

class SynchPresenceUpdates(val presenceUpdates: List<UserSynchPresenceUpdate>)
