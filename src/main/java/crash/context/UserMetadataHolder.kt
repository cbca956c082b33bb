package crash.context

import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import wh.CrashMetadataHolder

/**
 * Has no body, so every CrashMetadataHolder member must already have an implementation.
 */
class UserMetadataHolder(
    private val userMetadata: UserMetadata
) : CrashMetadataHolder
