package start

import com.calvelia.nfresponder.apis.features.common.executeApiCall
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * The channels screen loads its channels through executeApiCall: a caller cancelled while its request is in flight
 * (the screen left) stops there, and does not go on with an error made of the cancellation.
 */
class ApiCallCancelTest {

    @Test
    fun cancelledCallerStops() = runBlocking {
        val requested = CompletableDeferred<Unit>()
        var goneOn = false
        val caller = launch {
            executeApiCall<String>(empty = "") { requested.complete(Unit); awaitCancellation() }
            goneOn = true
        }
        requested.await()
        caller.cancelAndJoin()
        assertFalse("the cancelled caller went on after executeApiCall", goneOn)
    }
}
