package crash.context

import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import wh.a_2

/**
 * Has no body, so every a_2 member must already have an implementation.
 */
class UserMetadataHolder(
    private val userMetadata: UserMetadata
) : a_2
