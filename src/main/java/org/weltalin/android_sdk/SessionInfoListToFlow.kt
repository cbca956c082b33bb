package org.weltalin.android_sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

import org.weltalin.android_sdk.db.SessionInfo

suspend fun List<SessionInfo>.sessionInfoListToFlow(): Flow<SessionInfo> {
    // The returned flow emits the list's elements in order, once per collection.
    return asFlow()
}
