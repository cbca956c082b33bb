/*
 * Puts session timestamp data of type Por into the sdk memory's por slot.
 */
package org.weltalin.android_sdk

import org.weltalin.android_sdk.data.SessionTimestampData

internal class SessionTimestampRecorder(private val sdk: WeltalinSdk) {
    suspend operator fun invoke(data: SessionTimestampData<Por>) {
        sdk.memory.por.put(data)
    }
}
