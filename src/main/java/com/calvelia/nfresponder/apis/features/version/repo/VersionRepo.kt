/*
 * Loads the supported-version range for the mobile app type with code 8 and turns version strings
 * into VersionNumber values. runCycle fetches the list, stores latestVersion and lowestVersion,
 * sets versionLength and then posts true to readyState. parseVersion depends on versionLength, so
 * its output length changes after each cycle.
 */
package com.calvelia.nfresponder.apis.features.version.repo

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.net.ApiClient
import app.net.ServerUrlBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.supportedversions.SupportedVersionsApi
import version.VersionItem
import version.VersionNumber
import app.work.SuspendableWorker

class VersionRepo(private val context: Context) : SuspendableWorker {

    /**
     * parseVersion uses this length until runCycle replaces it.
     */
    private var versionLength = 4
    /**
     * runCycle posts true at the end of every run, so observers know that latestVersion and
     * lowestVersion have been set.
     */
    val readyState = MutableLiveData<Boolean>()

    /**
     * The Retrofit client is built on first use, not at construction.
     */
    private val api : SupportedVersionsApi by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl("${ServerUrlBuilder().buildPathString()}/")
            .build()
            .create(SupportedVersionsApi::class.java)
    }

    private suspend  fun getSupportedVersion(): List<VersionItem> {
        return try {
            api.getSupportedVersions(ApiClient.defaults
                .authorizationHeader(), ConfigurationStore.getInstance().getOrgId()).versions }
        catch (e: Throwable) {
            // Any failure, including network or parse errors, gives an empty list, so runCycle
            // takes its fallback branch.
            emptyList()
        }
    }

    override suspend fun runCycle() {
        val supportedVersionsResponses = getSupportedVersion()
        // If several entries have type code 8, the last one wins.
        val supportedVersionsResponse = supportedVersionsResponses.lastOrNull { it.mobileAppType == SUPPORTED_VERSION_CODE }
        if (supportedVersionsResponse != null) {
            // This call parses with the versionLength from before this cycle, because
            // versionLength is updated only afterwards.
            latestVersion = parseVersion(supportedVersionsResponse.latestVersion)
            lowestVersion = parseVersion(supportedVersionsResponse.lowestVersion)
            // The longer of the two parsed lengths becomes versionLength. For example, 4 and 3
            // components give 4.
            versionLength = latestVersion.getComponentCount().coerceAtLeast(lowestVersion.getComponentCount())
        } else {
            latestVersion = parseVersion("6.5.0.23")
            lowestVersion = latestVersion
            versionLength = latestVersion.getComponentCount()
        }
        // postValue hands the value to the main thread, so runCycle can run on a background
        // thread.
        readyState.postValue(true)
    }

    // Non-numeric parts count as 0; the result is padded with zeros or cut to versionLength parts.
    fun parseVersion(value: String): VersionNumber {
        // For example, with versionLength 4, "6.5" becomes [6,5,0,0] and "1.x.3.4.5" becomes
        // [1,0,3,4]. An empty string splits to [""] and starts as [0].
        val components = value.split(".").map {
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                0
            }
        }.toMutableList()
        if (components.size < versionLength) {
            for (i in components.size until versionLength) {
                components.add(0)
            }
        } else {
            // This path also handles the case where the size equals versionLength, returning the
            // whole list.
            return VersionNumber(components.subList(0, versionLength))
        }
        return VersionNumber(components)
    }

    override suspend fun shutdown() {
    }

    companion object {
        const val SUPPORTED_VERSION_CODE = 8
    }

    /**
     * Reading either property before the first runCycle throws
     * UninitializedPropertyAccessException.
     */
    lateinit var latestVersion: VersionNumber
        private set
    lateinit var lowestVersion: VersionNumber
        private set
}
