/*
 * Pairs a User with its location update, which may be null.
 */
package com.pelberen.sdk.models.presence

import com.pelberen.sdk.models.contacts.User

class UserSynchLocationUpdate(var user: User, var synchLocation: SynchLocationModel?)
