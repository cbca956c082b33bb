package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle

/**
 * Version of the push payload format, stored in bundles under "SupportPushVersion" so that
 * the notification parsers can handle legacy and new payloads.
 */
enum class PushSupport(val id: Int) {
  PUSH_LEGACY(1),
  PUSH_NEW(2),
  PUSH_UNDEFINED(-1);

  fun putVersion(bundle: Bundle) {
    bundle.putInt("SupportPushVersion", id)
  }

  fun toPair(): Pair<String, String> {
    return Pair("SupportPushVersion", id.toString())
  }

  companion object {
    fun fromBundle(bundle: Bundle): PushSupport {
      // getInt returns 0 for a missing key, and 0 matches no version, so bundles without the key
      // become PUSH_UNDEFINED.
      val version = bundle.getInt("SupportPushVersion")
      return when (version) {
        PUSH_LEGACY.id -> PUSH_LEGACY
        PUSH_NEW.id -> PUSH_NEW
        else -> PUSH_UNDEFINED
      }
    }
  }
}
