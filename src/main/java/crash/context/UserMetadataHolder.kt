package crash.context

import vg.o_2
import wh.a_2

/**
 * Has no body, so every a_2 member must already have an implementation.
 */
class UserMetadataHolder(
    private val userMetadata: o_2
) : a_2
