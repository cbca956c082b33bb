/*
 * Backs a test screen for the intersections feature: it exposes detected intersections and recent
 * location fixes as LiveData, seeds or clears fake almanac entries, re-downloads data from another
 * URL, and uploads a copy of the location database before offering the returned link through a
 * share chooser. The shared Intersections instance feeds every refresh path, and refresh() runs
 * location loading before analysis. User data must be set through setUserData before sharing for
 * the email subject to carry the name and org id.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.test

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.time.days
import app.time.hours
import app.time.minutes
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.proximity.intersections.Intersections
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.AlmanacEntry
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.HttpClientHelper
import com.calvelia.nfresponder.apis.features.proximity.intersections.test.IntersectionsTestActivity.UserData
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class IntersectionsViewModel(private val context: Context) : ViewModel() {
    /**
     * Shared by every method except refreshAndCross, which builds its own instance for the
     * download.
     */
    val intersections = Intersections(context)

    /**
     * The two kinds of rows the test screen lists.
     */
    sealed class ListData {
        // timeRange runs from the encounter start to start plus its duration, in milliseconds.
        class IntersectionItem(val timeRange: LongRange, val address: String): ListData()
        class LocationItem(val time: Long, val provider: String, val latitude: Double, val longitude: Double): ListData()
    }

    /**
     * Gson fills url from the "URL" key of the upload reply.
     */
    data class UploadResponse(
        @SerializedName("URL") val url: String
    )

    /**
     * Called only after a successful upload in shareDBase, with the link the server returned.
     */
    private fun shareDatabase(url: String) {
        val context = context.applicationContext
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("dbase@recipient.example")) // Set the recipient email address
            // A null userData prints as "null" in this template, so the subject reads "null, null"
            // if setUserData was never called.
            putExtra(Intent.EXTRA_SUBJECT, "DBase from Intersections: ${userData?.userName}, ${userData?.orgId}")
            putExtra(Intent.EXTRA_TEXT, "A user would like you to look at the dBase of Intersections at\n$url\n.")
        }
        /**
         * The application context is not an Activity, so the chooser needs FLAG_ACTIVITY_NEW_TASK
         * to start.
         */
        context.startActivity(Intent.createChooser(emailIntent, "Share via").setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    class ViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Uses reflection on a constructor taking a single Context; a ViewModel class without
            // one throws NoSuchMethodException.
            return modelClass.getConstructor(Context::class.java).newInstance(context)
        }
    }

    private fun phrase(count: Int): String {
        return OdysseyWordGenerator.randomPhrase(count)
    }
    suspend fun deleteFakeAlmanacEntries() {
        val dao = intersections.createDaoProvider().getAlmanacDao()
        // Removes only rows tagged "DEBUG", which are the rows addFakeAlmanacEntries writes.
        dao.deleteByLocationType("DEBUG")
    }
    suspend fun addFakeAlmanacEntries() {
        val dao = intersections.createDaoProvider().getAlmanacDao()
        // Clearing earlier fake rows first keeps repeated calls from piling up entries.
        dao.deleteByLocationType("DEBUG")
        val locDao = intersections.createDaoProvider().getLocationDao()
        val locations = locDao.getRecentLocations(10)
        locations.forEachIndexed { index, location ->
            val fromTs = location.timestamp - 20.minutes.toMillis() // takeoff 20 minutes before
            // Each entry starts 20 minutes before its location fix and lasts 10 hours, so a fix at
            // t gives fromTs = t − 1,200,000 and toTs = fromTs + 36,000,000 ms.
            val entry = AlmanacEntry(
                sid = 0L,
                almanacId = "FAKE_${System.currentTimeMillis()}_$index",
                fromTs = fromTs,
                toTs = fromTs + 10.hours.toMillis(),
                lat = location.latitude,
                lon = location.longitude,
                notes = phrase(10),
                address = phrase(5) + " street",
                locationType = "DEBUG",
                name = "User-" + phrase(2)
            )


            dao.insert(entry)
        }
        // Reloads both lists so the new fake rows show up.
        refresh()
    }

    /**
     * Read only for the share email subject; the upload itself uses the UserData passed to
     * shareDBase.
     */
    private var userData: UserData? = null

    val resultsLiveData: LiveData<List<ListData.IntersectionItem>> = intersections.getPaths().map {
        encounters -> encounters.map {
            // A start of 1,000 with a 5-minute duration gives the range 1,000..301,000.
            ListData.IntersectionItem(it.startTime..it.startTime + it.overallDuration.toMillis(), it.address)
            } }
    val locationItems = MutableLiveData<List<ListData.LocationItem>>()

    /**
     * Guards against overlapping background refreshes.
     */
    private val refreshing = AtomicBoolean(false)

    fun refreshAnalysisData() {
            // Runs on every call, before the guard, so it is not throttled.
            intersections.getAnalysedPaths()
            // Only the caller that flips the flag launches a job; others return until the job
            // resets it.
            if (!refreshing.compareAndSet(false, true)) {
                return
            }
            viewModelScope.launch(Dispatchers.IO) {
                intersections.getPaths()
                refreshing.set(false)
            }
    }

    /**
     * Always returns true; a failed download surfaces only as an exception.
     */
    suspend fun refreshAndCross(url: String): Boolean {
        val intersections = Intersections(context)
        intersections.downloadAllData(alternativeUrl = url)
        refresh()
        return true
    }

    suspend fun refresh() {
        refreshLocationData()
        refreshAnalysisData()
    }

    suspend fun refreshLocationData() {
        val locationsInterface = intersections.locationsInterface()

        val ties = 14.days
        val locsSince = locationsInterface.getLocationsSince(ties.toMillis()) {
                providerName, ts, lat, lon, accuracy ->
            ListData.LocationItem(ts, providerName, lat, lon)
        }
        // LiveData.setValue must run on the main thread, so this function must be called from
        // there.
        locationItems.value = locsSince
    }

    fun setUserData(userData: UserData?) {
        this.userData = userData
    }

    /**
     * Copies the database, uploads it as Base64 JSON, then opens the share chooser; returns the
     * server URL, or an empty string when the upload is not a success.
     */
    suspend fun shareDBase(appContext: Context, userData: IntersectionsTestActivity.UserData): String {
        val applicationContext = appContext.applicationContext
        val (fileName, extension) = Pair("Locations_" + userData.userName + "_" + userData.orgId, "sqlite")
        val file = JMCoroutines.withBlocking { createDatabaseFile(applicationContext, fileName, extension) }

        // The whole file is held in memory, and Base64 grows it by about a third.
        val bytes: ByteArray = file.readBytes()

        val uri = Uri.parse(userData.serverPrefix)
        // appendEncodedPath adds orgId without escaping it, so it goes into the path exactly as
        // given.
        val builtUri = uri.buildUpon().appendEncodedPath("Files/UploadFile/json/" + userData.orgId + "/" + userData.orgId)
        val response = JMCoroutines.withBlocking {
            buildUploadRequest(builtUri, fileName, extension, bytes, userData)
        }
        if (response is HttpClientHelper.SuccessHttpResponse) {
            val uploadResponse = Gson().fromJson(response.result, UploadResponse::class.java)
            shareDatabase(uploadResponse.url)
            return uploadResponse.url
        } else
            return ""
    }

    companion object {
        /**
         * Builds a JSON body of four fields, with the file Base64-encoded on a single line, and
         * sends it with a bearer token header.
         */
        private fun buildUploadRequest(
            builtUri: Uri.Builder, fileName: String, extension: String, bytes: ByteArray,
            userData: UserData
        ): HttpClientHelper.HttpResult {
            val httpClientHelper = HttpClientHelper()
            val theUri = builtUri.toString()
            val data = listOf(
                "StorageSettingsType" to 8,
                "FileName" to fileName,
                "FileExtension" to extension,
                "ByteArray" to String(Base64.encode(bytes, Base64.NO_WRAP))
            )
            val rawPostData = JSONObject().let {
                data.forEach {
                    (key, value) -> it.put(key, value)
                }
                it.toString()
            }
            val body = HttpClientHelper.Body(rawPostData, "application/json")
            val headers = HttpClientHelper.Headers("Authorization" to "Bearer ${userData.token}")

            return httpClientHelper.post(
                theUri, body, headers
            )
        }

        private fun createDatabaseFile(
            context: Context,
            fileName: String,
            extension: String
        ): File {
            // Copies Locations.db into cache/attach_dbases, replacing any earlier copy with the
            // same name; mkdirs does nothing if the folder already exists.
            val databaseFile = context.getDatabasePath("Locations.db")

            val attachDir = File(context.cacheDir, "attach_dbases")
            attachDir.mkdirs()
            val copyFile = File(attachDir, "$fileName.$extension")
            return databaseFile.copyTo(copyFile, overwrite = true)
        }
    }
}
