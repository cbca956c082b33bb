/*
 * Logs each detected activity, then puts it into the activity slot of the sdk's memory.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.ActivityData
import org.weltalin.android_sdk.util.log

internal class ActivityRecorder(private val sdk: WeltalinSdk) {

    suspend operator fun invoke(activity: ActivityData) {
        log("DETECTED ACTIVITY $activity")
        sdk.memory.activity.put(activity)
    }

}
