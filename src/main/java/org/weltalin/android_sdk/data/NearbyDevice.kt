/*
 * Turns a Bluetooth LE scan result into a session-tagged record of address, signal strength and
 * numeric id, timestamped with the wall-clock time at construction. Both secondary constructors
 * end in the primary one, with the id read from service data under a fixed UUID or from the
 * advertised name.
 */
package org.weltalin.android_sdk.data

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

data class NearbyDevice(
    override val session: String,
    override val timestamp: Long,
    val address: String,
    val rssi: Int,
    val id: String,
) : SessionTimestampEntity {

    /**
     * Stores the session UUID as its string form.
     */
    constructor(session: UUID, result: ScanResult) : this(session.toString(), result)

    constructor(session: String, result: ScanResult) : this(
        session = session,
        timestamp = System.currentTimeMillis(),
        address = result.device.address,
        rssi = result.rssi,
        id = readId(result)
    )

    companion object {
        const val SERVICE_UUID = "94e50bf0-9515-4268-96e9-d8c8d162a627"

        // Combines the bytes, most significant first
        private fun decodeId(data: ByteArray) = data.foldIndexed(0) { index, acc, byte ->
            val shift = (data.size - 1 - index) * 8
            // Masking stops sign extension: for bytes 0x01, 0xFF the fold gives (1 shl 8) + 255 =
            // 511.
            acc + ((byte.toInt() and 0xFF) shl shift)
        }

        // Reads the id from the service data, falling back to a Base64 payload in a "Ud:" device name
        @OptIn(ExperimentalEncodingApi::class)
        private fun readId(result: ScanResult): String {
            val data = result.scanRecord?.getServiceData(ParcelUuid.fromString(SERVICE_UUID))
                ?: result.scanRecord?.deviceName?.let {
                    Regex("^Ud:(.*)$").find(it)?.let { match -> Base64.decode(match.groupValues[1]) }
                }

            return data?.let { decodeId(it).toString() } ?: ""
        }
    }
}
