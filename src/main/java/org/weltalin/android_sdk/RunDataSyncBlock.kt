package org.weltalin.android_sdk

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body passed to launch; it runs the SDK's data sync flows in the given scope.
 */
internal class RunDataSyncBlock(private val sdk: WeltalinSdk) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(sdk) { scope.runDataSyncFlows() }
    }
}
