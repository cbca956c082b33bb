package org.weltalin.android_sdk.data

import android.annotation.SuppressLint
import android.net.wifi.ScanResult
import android.os.Build
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.weltalin.android_sdk.util.elapsedRealtimeToSystemTime

/**
 * Wi-Fi Access Point seen in a scan.
 *
 * @param session             Session ID that this data is from
 * @param timestamp           System timestamp in millis of the scan result
 * @param ssid                SSID of the Access Point
 * @param bssid               BSSID (MAC address) of the Access Point
 * @param channel             IEEE 802.11 channel number derived from the frequency
 * @param channelWidth        Channel width as reported by the scan
 * @param centerFreq0         Center frequency of the first segment of this channel
 * @param centerFreq1         Center frequency of the second segment of this channel
 * @param band                Frequency band (`2.4` for 2.4GHz or `5` for everything above)
 * @param capabilities        String describing the capabilities of the AP.
 * @param frequency           Frequency in MHz of the access point
 * @param level               RSSI in dBm
 * @param systime             Time supplied by the caller for this entry
 * @param scanid              ID of the scan that produced this entry
 */
@SuppressLint("NewApi")
data class WifiAp(
    override val session: String,
    override val timestamp: Long,
    val ssid: String,
    val bssid: String,
    val channel: Int,
    val channelWidth: Int,
    val centerFreq0: Int,
    val centerFreq1: Int,
    val band: Float,
    val capabilities: String,
    val frequency: Int,
    val level: Int,
    val systime: Long = 0,
    val scanid: String = ""
) : SessionTimestampEntity {

    /**
     * ScanResult.timestamp counts microseconds since boot, so it is cut to whole milliseconds
     * before conversion to system time, e.g. 5,000,000 µs becomes 5,000 ms.
     */
    constructor(
        session: UUID,
        scan: ScanResult,
        time: Long,
        scanid: String
    ) : this(
        session.toString(),
        elapsedRealtimeToSystemTime(
            scan.timestamp.toDuration(DurationUnit.MICROSECONDS).inWholeMilliseconds
        ),
        scan.ssid,
        scan.BSSID,
        ieee80211FreqToChannel(scan.frequency),
        scan.channelWidth,
        scan.centerFreq0,
        scan.centerFreq1,
        if (scan.frequency < 2500) {
            // Anything below 2500 MHz counts as 2.4; 5, 6 and 60 GHz frequencies all get 5.0.
            2.4f
        } else {
            5.0f
        },
        scan.capabilities,
        scan.frequency,
        scan.level,
        time,
        scanid
    )

    companion object {
        /**
         * Converts a frequency to its IEEE 802.11 channel number.
         *
         * @param freq                Frequency in MHz to convert
         * @return                    IEEE 802.11 channel number, or 0 if the frequency is not mapped
         */
        private fun ieee80211FreqToChannel(freq: Int): Int {
            // Branch order matters: 2484 precedes the 2.4 GHz rule and 4910..4980 precedes the 5
            // GHz rule. Examples: 2412 gives 1, 5180 gives 36, 5955 gives 1, 58320 gives 1.
            return when {
                (freq == 2484) -> {
                    14
                }
                (freq < 2484) -> { //2.4 GHz band
                    (freq - 2407) / 5
                }
                (freq in 4910..4980) -> { //4.9 GHz band
                    (freq - 4000) / 5
                }
                (freq < 5925) -> { //5 GHz band
                    (freq - 5000) / 5
                }
                (freq == 5935) -> { //6 GHz band, channel 2
                    // The general 6 GHz formula would give (5935 - 5950) / 5 = -3 here.
                    2
                }
                (freq <= 45000) -> { //6 GHz band
                    (freq - 5950) / 5
                }
                (freq in 58320..70200) -> { //60 GHz band
                    (freq - 56160) / 2160
                }
                else -> {
                    // Frequencies above 45000 MHz outside 58320..70200 reach this branch.
                    return 0
                }
            }
        }
    }
}

@get:SuppressLint("NewApi")
@Suppress("DEPRECATION")
val ScanResult.ssid: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33 and up read wifiSsid; older versions read the deprecated SSID field.
        wifiSsid.toString()
    } else {
        SSID
    }
