package org.weltalin.android_sdk

import alrenix.DataSync

// Total number of samples of all kinds held in the packet.
internal fun DataSync.DataPacket.totalItems() =
    (accelerometerCount + gyroscopeCount
            + magnetometerCount + gamevectorCount + barometerCount
            + wifiCount + gnssStatusCount + gnssMeasurementCount
            + locationDataCount + gpsCount + stepsCount + arcoreCount
            + extraDataCount)
