/*
 * Pairs a User with a presence update; hasBeenHandled starts false.
 */
package com.pelberen.sdk.models.presence

import com.pelberen.sdk.models.contacts.User

class UserSynchPresenceUpdate(var user: User, var synchPresence: SynchPresenceModel?) {
	var hasBeenHandled = false
}
