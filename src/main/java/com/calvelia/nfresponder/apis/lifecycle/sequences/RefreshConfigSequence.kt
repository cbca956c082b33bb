/*
 * Refreshes user details, the bulk configuration and the GPS location policy in parallel. It does
 * this only while IncommunicadoManager reports the device as incommunicado; otherwise it returns
 * at once. The three fetches start together, and executeInternal suspends until all of them
 * finish.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import android.content.Context
import com.calvelia.nfresponder.apis.model.configuration.fetchers.ConfigurationBulkFetcher
import com.calvelia.nfresponder.apis.model.configuration.fetchers.LocationPolicyFetcher
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class RefreshConfigSequence(context: Context, type: SequenceType) : Sequence(context, type) {
    //==========================================================================
    //  TASK EXECUTION
    //==========================================================================

    override suspend fun executeInternal() {
        // Only refresh config data while in a communicado state.
        if (!IncommunicadoManager.isIncommunicado(context)) return

        // The async calls run in GlobalScope, so they are not cancelled if the caller is
        // cancelled. If one fetch fails, awaitAll throws that failure while the other fetches keep
        // running.
        with(GlobalScope) {
            awaitAll(
                async { UserDetailsFetcher().refreshUserDetails(context) },
                async { ConfigurationBulkFetcher().fetchConfigs(context) },
                async { LocationPolicyFetcher(context).fetchGpsPolicy() }
            )
        }
    }
}
