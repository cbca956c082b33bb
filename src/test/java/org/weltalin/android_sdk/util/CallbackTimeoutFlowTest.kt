package org.weltalin.android_sdk.util

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.time.Duration.Companion.seconds

/** Results that a callback hands over before the flow's collector asks for them are kept. */
class CallbackTimeoutFlowTest {

    @Test
    fun twoResultsInARowBothArrive() = runBlocking {
        coroutineScope {
            val flow = callbackTimeoutFlow<Int>({}, 5.seconds) {
                trySend(1)
                trySend(2)
                awaitClose()
            }
            val got = withTimeoutOrNull(3_000) { flow.take(2).toList() }
            coroutineContext.cancelChildren()
            assertEquals(listOf(1, 2), got)
        }
    }
}
