/*
 * Buffers sensor samples of each kind in memory and packs them into one DataSync.DataPacket at a
 * time. Producers put samples into the per-kind buffers. flush drains every buffer, up to its last
 * element, into a packet. While a session id is set, the packet is saved as a Batches row when
 * cloud sync is on. When local sync is on, it is also appended as a JSON entry to a per-session
 * zip archive on external storage. A Mutex lets only one flush run at a time, and overlapping
 * calls return at once without draining anything.
 */
package org.weltalin.android_sdk

import alrenix.DataSync
import android.os.Environment
import com.google.protobuf.util.JsonFormat
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.sync.Mutex
import org.weltalin.android_sdk.data.ActivityData
import org.weltalin.android_sdk.data.BTDevice
import org.weltalin.android_sdk.data.Extras
import org.weltalin.android_sdk.data.GnssMeasurement
import org.weltalin.android_sdk.data.GnssStatusData
import org.weltalin.android_sdk.data.GpsData
import org.weltalin.android_sdk.data.LocationData
import org.weltalin.android_sdk.data.NearbyDevice
import org.weltalin.android_sdk.data.SensorData
import org.weltalin.android_sdk.data.SessionTimestampData
import org.weltalin.android_sdk.data.WifiAp
import org.weltalin.android_sdk.db.Batches
import org.weltalin.android_sdk.db.SensorDatabase
import org.weltalin.android_sdk.util.localStorageFilename
import org.weltalin.android_sdk.util.toArcoreData
import org.weltalin.android_sdk.util.toBarometerProto
import org.weltalin.android_sdk.util.toProto
import org.weltalin.android_sdk.util.toStepsProto
import org.weltalin.android_sdk.util.weltalinExternalAppParentDirectory
import alrenix.copy
import alrenix.dataPacket

// Total number of samples of all kinds held in the packet.
internal fun DataSync.DataPacket.totalItems() =
    (accelerometerCount + gyroscopeCount
            + magnetometerCount + gamevectorCount + barometerCount
            + wifiCount + gnssStatusCount + gnssMeasurementCount
            + locationDataCount + gpsCount + stepsCount + arcoreCount
            + extraDataCount + bluetoothCount + activityCount + porCount + nearbyCount)

class BatchMemory(val db: SensorDatabase, var syncMode: SyncMode = SyncMode.Cloud) {

    // Reads and writes are synchronized because the id is set from other threads. flush reads it
    // only once, through let, so one flush always uses a single id.
    var currentSessionID: String? = null
    @Synchronized get
    @Synchronized set
    // Used only with tryLock, so a second flush that starts while one is running skips its work
    // instead of queuing behind it.
    private val mutex = Mutex()

    // Overrides put and puts so that every insert is followed by a span check on the buffered
    // accelerometer timestamps. The other buffers have no such hook.
    var accelerometer: SL<SensorData> = object: SL<SensorData>() {
        override suspend fun put(element: SensorData): Boolean {
            val res = super.put(element)
            checkThreshold()
            return res
        }
        override suspend fun puts(elements: Collection<SensorData>): Boolean {
            val res = super.puts(elements)
            checkThreshold()
            return res
        }

        // Flushes once the buffered accelerometer samples span at least 5000 timestamp units
        private suspend fun checkThreshold() {
            // If either end is missing, the check returns without flushing. For example, first
            // 1000 and last 6200 give a span of 5200, which is at least 5000, so flush runs; first
            // 1000 and last 5999 give 4999, so nothing happens.
            if ((peekLast()?.timestamp ?: return) - (peekFirst()?.timestamp ?: return) >= 5000)
                flush()
        }
    }
    val gyroscope: SL<SensorData> = SL()
    val magnetometer: SL<SensorData> = SL()
    val gamevector: SL<SensorData> = SL()
    val barometer: SL<SensorData> = SL()
    val wifi: SL<WifiAp> = SL()
    val gnssstatus: SL<GnssStatusData> = SL()
    val gnssmeasurement: SL<GnssMeasurement> = SL()
    val location: SL<LocationData> = SL()
    val gps: SL<GpsData> = SL()
    val steps: SL<SensorData> = SL()
    val arcore: SL<SensorData> = SL()
    val extras: SL<Extras> = SL()
    val bluetooth: SL<BTDevice> = SL()
    val activity: SL<ActivityData> = SL()
    val por: SL<SessionTimestampData<Por>> = SL()
    val nearby: SL<NearbyDevice> = SL()

    // Only clearAll walks this list, so a new buffer must be added here too or clearAll will leave
    // it untouched.
    private val sensorList = listOf(accelerometer, gyroscope, magnetometer,
                           gamevector, barometer, wifi,
                           gnssstatus, gnssmeasurement, location,
                           gps, steps, arcore,
                           extras, bluetooth, activity,
                           por, nearby)


    // Takes the last element of every buffer before draining any of them. Each drain then stops
    // once it pops the element seen at that snapshot, so elements put after the snapshot are not
    // drained by this call.
    private fun flushToDataPacket(): DataSync.DataPacket {
        return dataPacket {
            val accelerometer_tail = this@BatchMemory.accelerometer.peekLast()
            val magnetometer_tail = this@BatchMemory.magnetometer.peekLast()
            val gyroscope_tail = this@BatchMemory.gyroscope.peekLast()
            val gamevector_tail = this@BatchMemory.gamevector.peekLast()
            val barometer_tail = this@BatchMemory.barometer.peekLast()
            val wifi_tail = this@BatchMemory.wifi.peekLast()
            val gnssstatus_tail = this@BatchMemory.gnssstatus.peekLast()
            val gnssmeasurement_tail = this@BatchMemory.gnssmeasurement.peekLast()
            val location_tail = this@BatchMemory.location.peekLast()
            val gps_tail = this@BatchMemory.gps.peekLast()
            val steps_tail = this@BatchMemory.steps.peekLast()
            val arcore_tail = this@BatchMemory.arcore.peekLast()
            val extras_tail = this@BatchMemory.extras.peekLast()
            val bluetooth_tail = this@BatchMemory.bluetooth.peekLast()
            val activity_tail = this@BatchMemory.activity.peekLast()
            val por_tail = this@BatchMemory.por.peekLast()
            val nearby_tail = this@BatchMemory.nearby.peekLast()


            flushToTail(this@BatchMemory.accelerometer, accelerometer_tail) {
                accelerometer += it.toProto()
            }
            flushToTail(this@BatchMemory.magnetometer, magnetometer_tail) {
                magnetometer += it.toProto()
            }
            flushToTail(this@BatchMemory.gyroscope, gyroscope_tail) {
                gyroscope += it.toProto()
            }
            flushToTail(this@BatchMemory.gamevector, gamevector_tail) {
                gamevector += it.toProto()
            }
            flushToTail(this@BatchMemory.barometer, barometer_tail) {
                barometer += it.toBarometerProto()
            }
            flushToTail(this@BatchMemory.wifi, wifi_tail) {
                wifi += it.toProto()
            }

            // Status records that share session, timestamp and satellite count become one
            // GnssStatus proto. For example, three records with the same session, timestamp 100
            // and 5 satellites turn into a single entry built from all three.
            val gnss_packets = flushToTailAll(this@BatchMemory.gnssstatus, gnssstatus_tail).groupBy {
                //group them, creating compound key by session id, timestamp, and satellite count
                Triple(it.session, it.timestamp, it.satelliteCount)
            }
            // The repeated field is only appended when at least one group exists.
            if (gnss_packets.isNotEmpty())
                gnssStatus += gnss_packets.map {
                    it.value.toProto(
                        it.key.second,
                        it.key.third
                    )
                }

            // grouped by session id, timestamp and clock time
            val gnss_measurements = flushToTailAll(this@BatchMemory.gnssmeasurement, gnssmeasurement_tail).groupBy {
                Triple(it.session, it.timestamp, it.clockTimeNanos)
            }

            // Each measurement group gives one proto, built from its timestamp key and the group's
            // first element, which carries the shared clock fields.
            val measurementProtos =
                gnss_measurements.entries.map { it.value.toProto(it.key.second, it.value.first()) }

            if(measurementProtos.isNotEmpty())
                 gnssMeasurement += measurementProtos



            flushToTail(this@BatchMemory.location, location_tail) {
                locationData += it.toProto()
            }
            flushToTail(this@BatchMemory.gps, gps_tail) {
                this.gps += it.toProto()
            }
            flushToTail(this@BatchMemory.steps, steps_tail) {
                this.steps += it.toStepsProto()
            }
            flushToTail(this@BatchMemory.arcore, arcore_tail) {
                this.arcore += it.toArcoreData()
            }
            flushToTail(this@BatchMemory.extras, extras_tail) {
                extraData += it.toProto()
            }
            flushToTail(this@BatchMemory.bluetooth, bluetooth_tail) {
                this.bluetooth += it.toProto()
            }
            flushToTail(this@BatchMemory.activity, activity_tail) {
                this.activity += it.toProto()
            }
            flushToTail(this@BatchMemory.por, por_tail) {
                this.por += it.toProto()
            }
            flushToTail(this@BatchMemory.nearby, nearby_tail) {
                this.nearby += it.toProto()
            }
        }
    }

    // Pops elements up to and including tail, handing each to block
    private inline fun <T> flushToTail(
        collection: SL<T>,
        tail: T?,
        block: (T) -> Unit
    ) {
        // A null tail means the buffer was empty at the snapshot. The isEmpty check also covers a
        // buffer emptied since then, for example by clearAll, so pop is never called on an empty
        // buffer.
        if (tail == null || collection.isEmpty())
            return
        do {
            val it = collection.pop()
            block(it)
        } while(it != tail)
    }

    // Works like flushToTail but gathers the popped elements into a list so the caller can group
    // them. When there is nothing to drain, it returns an empty list.
    private fun <T> flushToTailAll(collection: SL<T>, tail: T?): MutableList<T> {
        val ret = mutableListOf<T>()
        if (tail == null || collection.isEmpty())
            return ret
        do {
            val it = collection.pop()
            ret += it
        } while(it != tail)

        return ret
    }

    fun clearAll () {
        for (sl in sensorList)
            sl.clear()
    }

    // Builds the packet first, so the buffers are drained even when no session id is set. In that
    // case the drained data is not stored anywhere.
    suspend fun flush () {
        if (!mutex.tryLock())
            return
        try {
            val dataP = flushToDataPacket()
            currentSessionID?.let { sessionUuid ->
                if (syncMode.cloudEnabled) {
                    // The row stores the session id, the current time in milliseconds, the
                    // packet's totalItems count and the serialized proto bytes.
                    db.batchesDao()
                        .insert(Batches(sessionUuid, System.currentTimeMillis(), dataP.totalItems(), dataP.toByteArray()))
                }

                // This return leaves flush entirely, and the finally block still unlocks the
                // mutex.
                if (!syncMode.localEnabled) {
                    return
                }

                // The local archive is written only when a session info row exists for the id. Its
                // location id is copied into the packet, and its device id and start time name the
                // file.
                db.sessionInfoDao().getByUUID(sessionUuid)?.also {
                    val packetWithLocation = dataP.copy {
                        locationId = it.locationID
                    }
                    // The name depends only on device, session and start time, so every flush of a
                    // session appends to the same zip.
                    val filename = "${localStorageFilename(it.deviceId, sessionUuid, it.startTime)}.zip"
                    val path = Environment.getExternalStoragePublicDirectory(weltalinExternalAppParentDirectory).absolutePath + "/Weltalin"
                    val directory = File(path)
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }
                    val file = File(directory, filename)
                    // The whole archive is rebuilt in a .tmp file and renamed over the real one
                    // only after it is fully written. If writing fails, the existing zip is left
                    // as it was.
                    val tmpFile = File(file.absolutePath + ".tmp")
                    val zipOutputStream = ZipOutputStream(FileOutputStream(tmpFile))
                    try {
                    // Copy the entries of the existing archive before appending the new packet
                    if (file.exists() && file.length() > 0) {
                        val zf = ZipFile(file)
                        try {
                        // The copy buffer holds 4096*1024 = 4,194,304 bytes.
                        val buf = ByteArray(4096*1024)

                        zf.entries().iterator().forEach{
                            // Reuses the old entry object, so each copied entry keeps its name and
                            // metadata.
                            zipOutputStream.putNextEntry(it)
                            val inputStream = zf.getInputStream(it)
                            while (true) {
                                val length = inputStream.read(buf)
                                if (length == -1) {
                                    break
                                } else {
                                    zipOutputStream.write(buf, 0, length)
                                }
                            }
                            zipOutputStream.closeEntry()
                        }
                        } finally {
                            zf.close()
                        }
                    }
                    // Each flush adds one entry named by the current epoch milliseconds, holding
                    // the packet as protobuf JSON.
                    val jsFilename = System.currentTimeMillis().toString() + ".json"
                    zipOutputStream.putNextEntry(ZipEntry(jsFilename))
                    val jsStr = JsonFormat.printer().print(packetWithLocation)
                    zipOutputStream.write(jsStr.toByteArray())

                    zipOutputStream.closeEntry()
                    } catch (e: Exception) {
                        // Close errors are swallowed so that the original exception is what
                        // propagates. The partial temp file is removed before rethrowing.
                        runCatching { zipOutputStream.close() }
                        tmpFile.delete()
                        throw e
                    }
                    zipOutputStream.close()

                    tmpFile.renameTo(file)
                }
            }
        }
        finally {
            mutex.unlock()
        }
    }
}
