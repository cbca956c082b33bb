/*
 * Converts a list of session records into a flow that emits each item in list order.
 */
package org.weltalin.android_sdk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import org.weltalin.android_sdk.db.SessionInfo

suspend fun List<SessionInfo>.sessionInfoListToFlow(): Flow<SessionInfo> {
    return asFlow()
}

/**
 * Callable wrapper that offers the same list-to-flow conversion as the extension above.
 */
private class SessionInfoListToFlow() {
    suspend operator fun invoke(item: List<SessionInfo>): Flow<SessionInfo> = item.asFlow()
}
