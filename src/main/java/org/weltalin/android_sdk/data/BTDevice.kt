/*
 * Room entity recording one Bluetooth device sighting for a session, with its type, name, address,
 * signal strength and service UUIDs, keyed by timestamp.
 */
package org.weltalin.android_sdk.data

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID
import alrenix.DataSync

@Entity
data class BTDevice(
    override val session: String,
    @PrimaryKey override val timestamp: Long,
    val type: DataSync.BTType,
    val name: String?,
    val address: String,
    val rssi: Int,
    val uuids: List<ParcelUuid>
) : SessionTimestampEntity {
    /**
     * Maps the platform device-type constant to DataSync.BTType, using UNRECOGNIZED for any other
     * value. A null uuids array becomes an empty list, and the time of construction becomes the
     * timestamp.
     */
    constructor(session: String, device: BluetoothDevice, rssi: Int): this(
        session,
        System.currentTimeMillis(),
        when (device.type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> DataSync.BTType.CLASSIC
            BluetoothDevice.DEVICE_TYPE_LE -> DataSync.BTType.LE
            BluetoothDevice.DEVICE_TYPE_DUAL -> DataSync.BTType.DUAL
            else -> DataSync.BTType.UNRECOGNIZED
        },
        device.name,
        device.address,
        rssi,
        device.uuids?.toList() ?: listOf()
    )
    /**
     * Accepts a UUID session and stores it in its string form.
     */
    constructor(session: UUID, device: BluetoothDevice, rssi: Int): this(session.toString(), device, rssi)
}
