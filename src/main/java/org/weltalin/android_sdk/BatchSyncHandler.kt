/*
 * Sends one stored batch to the server for its session and acts on the reply. The packet is parsed
 * from stored bytes, stamped with the session token and, when set, the location ID, then synced.
 * The round-trip time and byte count are saved as an extras record. A reply with an end reason
 * either retires the session or fails; any other reply records the batch timestamp as the
 * session's last accepted sync.
 */
package org.weltalin.android_sdk

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.weltalin.android_sdk.data.Extras
import org.weltalin.android_sdk.db.BatchInfo
import org.weltalin.android_sdk.util.log
import org.weltalin.android_sdk.util.logd
import org.weltalin.android_sdk.util.toJsonElement
import alrenix.DataSync
import alrenix.copy

internal class BatchSyncHandler(private val uuid: UUID, private val sdk: WeltalinSdk) {
    suspend operator fun invoke(item: BatchInfo) {
        log("IN BATCH FLOW: $uuid")

        val client = sdk.getClient(item.session)
        val dataPacket = DataSync.DataPacket.parseFrom(item.batch.packet)
        val packet = dataPacket.copy {
            // A null token throws here, before anything is sent.
            sessionId = item.session.token!!

            if (item.session.locationID.isNotBlank()) {
                locationId = item.session.locationID
            }
        }

        val rttMetaData = client.sync(packet)

        val extraData = mapOf("time" to rttMetaData.time.toInt(), "bytes" to rttMetaData.bytes)
        sdk.sessionUUID?.let {
            sdk.memory.extras.put(
                Extras(
                    it,
                    "rtt",
                    Json.encodeToString(JsonElement.serializer(), toJsonElement(extraData)),
                    System.currentTimeMillis()
                )
            )
        }

        if (rttMetaData.response.hasEndReason()) {
            logd("ENDREASON: ${rttMetaData.response.endReason}")
            // Only these two reasons reach markSessionDefunct; any other end reason throws and
            // leaves the session as it is.
            when (rttMetaData.response.endReason) {
                DataSync.SessionEndReason.DEVICE_ENDED,
                DataSync.SessionEndReason.DEAD_SESSION -> {}
                else -> {
                    throw IOException("Sync rejected")
                }
            }

            sdk.markSessionDefunct(item.session.token!!)
        } else {

            // Remember the timestamp of the last batch accepted by the server
            sdk.lastSyncTs[item.session.uuid] = item.batch.timestamp
        }
    }
}
