/*
 * Bridges a flow into a producer: each emitted value is sent to the producer's channel, suspending
 * until it is accepted.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelSendCollector<in T>(private val producer: ProducerScope<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        producer.channel.send(value)
    }
}
