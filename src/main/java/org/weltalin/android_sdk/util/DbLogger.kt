/*
 * Logger that queues each message on a channel and writes it to the SDK database from a coroutine
 * launched in GlobalScope at construction, so log calls do not wait on the database. Errors become
 * one message with the stack trace appended, and setId does nothing.
 */
package org.weltalin.android_sdk.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import org.weltalin.android_sdk.db.LogMessage
import org.weltalin.android_sdk.db.SensorDatabase

class DbLogger(private val db: SensorDatabase) : Logger {
    /**
     * With unlimited capacity, trySend never fails for lack of space.
     */
    private val channel = Channel<LogMessage>(Channel.UNLIMITED)

    init {
        GlobalScope.launch {
            // Messages are inserted one at a time, in the order they were queued.
            channel.consumeAsFlow().collect {
                db.logsDao().insert(it.priority, it.message)
            }
        }
    }

    override fun log(str: String) {
        channel.trySend(LogMessage(str))
    }

    override fun setId(id: String) {
    }

    override fun log(str: String, e: Throwable) {
        log("ERROR: " + str + "\n" + e.stackTraceToString())
    }
}
