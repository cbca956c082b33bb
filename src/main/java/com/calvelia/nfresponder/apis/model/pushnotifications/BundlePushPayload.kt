package com.calvelia.nfresponder.apis.model.pushnotifications

import android.os.Bundle

/**
 * Push payload whose data is carried in a Bundle.
 *
 * @param bundle - Bundle containing the push data.
 */
open class BundlePushPayload(
    val bundle: Bundle
) : PushPayload
