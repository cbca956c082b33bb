/*
 * Mutable record of a remote-control start flag, session id, error and dbCount.
 */
package org.weltalin.android_sdk

data class RemoteControlStatus(
  var started: Boolean = false,
  var sessionId: Int? = null,
  var error: String? = null,
  var dbCount: Int = 0
)
