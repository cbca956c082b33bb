/*
 * Adapts a plain function to a LiveData Observer, so each emitted ChannelStatus is passed straight
 * to that function.
 */
package com.calvelia.nfresponder.apis.features.bootstrap.screens

import androidx.lifecycle.Observer
import com.calvelia.nfresponder.apis.features.channels.repo.ChannelStatus

internal class ChannelStateObserver(private val function: (ChannelStatus) -> Unit):
    Observer<ChannelStatus> {

    override fun onChanged(value: ChannelStatus) {
        function.invoke(value)
    }
}
