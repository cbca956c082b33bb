/*
 * Builds the device and user description sent to the backend upsert endpoint and delivers it
 * either through a shared upsert transaction or as a standalone POST. The payload combines user
 * id, device id, app version, locale, OS and hardware fields, and the app's capability mask from
 * AppCapabilities.
 */
package com.calvelia.nfresponder.apis.model.configuration

import android.content.Context
import android.os.Build
import zs.AppVersionInfo
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import app.device.id.DeviceIdProvider
import app.json2.JsonBuilder
import app.net.ApiClient
import app.net.ServerUrlBuilder
import org.json.JSONObject

class DeviceUpsertData {

    private fun generateJson(context: Context): JSONObject {
        return JsonBuilder(
            "UpdatePolicy" to 1,
            "Locale" to Localisation.getLocaleTag(),
            "User" to JsonBuilder(
                "UserId" to ConfigurationStore.getInstance().userDetails.userId,
                "DeviceId" to DeviceIdProvider.getDeviceId(context),
                "InstalledVersion" to AppVersionInfo.getVersionName(),
                "PhoneModelName" to Build.MODEL,
                "OsVersion" to Build.VERSION.RELEASE,
                "Capabilities" to AppCapabilities.getSupportedCapabilities(),
            ),
            "MobileBundleId" to "com.example.fieldunit",
            "OS" to JsonBuilder(
                "Platform" to "Android",
                "Build" to normalize("6.5.0.23"),
            ),
            "DeviceDetails" to JsonBuilder(
                "Make" to Build.BRAND,
                "Device" to Build.DEVICE,
                "Model" to Build.MODEL,
            ),
        ).getJson()
    }

    private fun normalize(releaseVer: String): String {
        var result  = ""
        for (verNum in releaseVer.split("."))
            result += verNum.toInt().toString() + "."
        if (result.length > 1)
            result = result.substring(0, result.length - 1)
        else
            result = releaseVer
        return result
    }

    fun updateDetailsAndDevIdInBackend(context: Context, transaction: UpsertAggregator.JobHandle?) {
        val jsonData = generateJson(context)
        // Falls back to a standalone POST when there is no transaction, or when addJson or commit
        // returns null; otherwise the transaction carries the payload, committed with "Device".
        if (transaction == null || transaction.addJson(jsonData)?.commit("Device") == null) {
            // The JSON is built on the calling thread; only the network request is handed to
            // JobManager.
            JobManager.submit({
                ApiClient().post(ServerUrlBuilder.upsertUserUrl(), jsonData.toString())
            })
        }
    }
}
