/*
 * Presence show values, with conversions from raw strings and from PresenceType.
 */
package com.pelberen.sdk.services.xmpp

import android.text.TextUtils
import com.pelberen.sdk.models.presence.PresenceType

enum class Show {
  available,
  unavailable,
  dnd,
  xa,
  offline;

  companion object {
    @JvmStatic
    fun fromString(string: String?): Show? {
      // Null, empty or "-1" gives null. Any other value is lowercased and matched by name, so
      // "DND" gives dnd. An unknown name throws IllegalArgumentException.
      return if (TextUtils.isEmpty(string) || string == "-1") null else valueOf(string!!.lowercase())
    }

    @JvmStatic
    fun fromPresenceType(presenceType: PresenceType) = when (presenceType) {
      PresenceType.Connected -> available
      PresenceType.Disconnected -> unavailable
      PresenceType.Dnd -> dnd
      PresenceType.Away -> xa
      PresenceType.Offline -> offline
    }
  }
}
