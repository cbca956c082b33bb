/*
 * Carries device connectivity, signal, battery and radio status alongside the base synch fields.
 * create first fills the account fields and timestamp, then copies each argument onto its
 * property. The Unknown and -1 initial values are what a bare instance holds before create
 * overwrites every one of them.
 */
package com.pelberen.sdk.models.presence

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.BluetoothStatus
import com.pelberen.sdk.models.GpsStatus
import com.pelberen.sdk.models.NetworkType
import com.pelberen.sdk.models.WifiStatus
import com.pelberen.sdk.models.userProfile.CellularStatus
import app.core2.SettingsStore

class SynchDeviceDataModel : BaseSynchModel() {
    @SerializedName("networkType")
    var networkType: NetworkType = NetworkType.Unknown

    @SerializedName("networkName")
    var networkName: String? = null

    /**
     * Starts at -1, as does batteryLevel; create replaces both with whatever the caller passes,
     * including -1.
     */
    @SerializedName("signalLevel")
    var signalLevel: Int = -1

    @SerializedName("batteryLevel")
    var batteryLevel: Int = -1

    @SerializedName("gpsStatus")
    var gpsStatus: GpsStatus = GpsStatus.Unknown

    @SerializedName("wifiStatus")
    var wifiStatus: WifiStatus = WifiStatus.Unknown

    @SerializedName("cellularStatus")
    var cellularStatus: CellularStatus = CellularStatus.Unknown

    @SerializedName("bluetoothStatus")
    var bluetoothStatus: BluetoothStatus = BluetoothStatus.Unknown

	companion object {
		@JvmStatic
		fun create(
			settingsProvider: SettingsStore,
            networkType: NetworkType,
            networkName: String?,
            signalLevel: Int,
            batteryLevel: Int,
            gpsStatus: GpsStatus,
            wifiStatus: WifiStatus,
            cellularStatus: CellularStatus?,
            bluetoothStatus: BluetoothStatus
		): SynchDeviceDataModel {
			return SynchDeviceDataModel().apply {
                populateBaseFields(settingsProvider)
                this.networkType = networkType
                this.networkName = networkName
                this.signalLevel = signalLevel
                this.batteryLevel = batteryLevel
                this.gpsStatus = gpsStatus
                this.wifiStatus = wifiStatus
                // This is the only nullable argument, and a null falls back to
                // CellularStatus.Unknown, so the property is never null after create.
                this.cellularStatus = cellularStatus ?: CellularStatus.Unknown
                this.bluetoothStatus = bluetoothStatus
			}
		}
	}
}
