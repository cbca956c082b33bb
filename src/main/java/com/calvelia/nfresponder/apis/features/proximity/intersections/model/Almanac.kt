/*
 * Downloads a JSON array of location entries, turns each valid element into an AlmanacEntry and
 * writes them to the Room table in one step that also removes expired rows. The save time is kept
 * both in preferences and in memory, so isSavedWithin can answer after the process restarts.
 * Download progress goes out through one LiveData held in the companion, which all callers share.
 * Instances come from getOrCreate.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.belrorix.apis.intersections.common.Dt
import intersections.ElapsedTimer
import intersections.IntersectionsConfigHolder
import intersections.IntersectionsPrefs
import intersections.LocationsDatabaseProvider
import app.json.mapJsonObjects
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import app.time.Clock
import app.time.isExpired

class Almanac private constructor(context: Context) {
    companion object {
        /**
         * The first call's context builds the single instance; contexts passed on later calls are
         * ignored.
         */
        private var instance: Almanac? = null
        fun getOrCreate(context: Context) =
            instance ?: Almanac(context).also { instance = it }

        /**
         * Lives in the companion, so its first value is Pending even before any instance exists.
         */
        private val statusLiveData = MutableLiveData<UpdateState>()

        init {
            statusLiveData.postValue(UpdateState.Pending())
        }
    }

    private val prefs = IntersectionsPrefs(context)
    /**
     * Holds -1 until a download has succeeded once.
     */
    private var savedAt = prefs.getLong("AlmanacSavedAt", -1L)

    /**
     * Every check must pass, so a single out-of-range field rejects the whole entry.
     */
    private fun isValid(item: AlmanacEntry) = listOf(
        item.lat in (-90.0..90.0),
        item.lon in (-180.0..180.0),
        item.fromTs > -1,
        item.toTs > -1
    ).all { it }

    /**
     * Returns null for invalid items. A missing Lat or Long falls back to 1e3, which fails the
     * range check. Seconds become milliseconds, for example FromDateTime 120 becomes 120000. sid 0
     * lets the insert generate the key.
     */
    private fun parseAlmanacItem(json: JSONObject): AlmanacEntry? {
        return AlmanacEntry(
            sid = 0L,
            almanacId = json.optString("ID"),
            name = json.optString("Name"),
            address = json.optString("Address"),
            notes = json.optString("Notes"),
            fromTs = json.optLong("FromDateTime") * 1000,
            toTs = json.optLong("ToDateTime") * 1000,
            locationType = json.optString("LocationType"),
            lon = json.optDouble("Long", 1e3),
            lat = json.optDouble("Lat", 1e3),
        )
            .takeIf { isValid(it) }
    }

    /**
     * Returns true only after a successful store. onError runs only for a FailedHttpResponse; the
     * other failures just post a Failure status.
     */
    fun downloadAlmanac(
        context: Context,
        alternativeUrl: String?,
        onError: () -> Unit
    ): Boolean {
        val elapsed = ElapsedTimer()

        statusLiveData.postValue(UpdateState.Pending())

        val retention = IntersectionsConfigHolder.config.retentionPeriod

        // Without an explicit URL, the configured one is used (http only, upgraded to https)
        val url = alternativeUrl ?: IntersectionsConfigHolder.config.locationRepositoryUrl
            ?.takeIf { it.startsWith("http") }
            ?.replace("http:", "https:")
            ?.let {
                // Appends the clock's boot seconds as a TimeStamp query parameter. If no usable
                // URL is configured, the method returns false and the status stays Pending.
                it + "?TimeStamp=${Clock.bootSeconds}"
            }
            ?: return false


        return when (
            val response = HttpClientHelper().get(
                url,
                HttpClientHelper.Headers("Content-Type" to "application/json")
            )) {
            is HttpClientHelper.SuccessHttpResponse -> {
                val json = response.result
                // Rejected items map to null and are filtered out before storage.
                JSONArray(json).mapJsonObjects(::parseAlmanacItem).let { almanacData ->
                    runBlocking {
                        // runBlocking blocks the calling thread until the transactional delete and
                        // insert finish. Rows whose toTs falls before the retention cutoff are
                        // removed.
                        val connection =
                            LocationsDatabaseProvider().getDatabase(context).almanacDao()
                                .apply { replaceAll(retention.sinceNow().toMillis(), almanacData.filterNotNull()) }
                    }
                    Clock.nowMillis().also {
                        prefs.putValue("AlmanacSavedAt", it)
                        savedAt = it
                    }
                    // This reads the clock a second time, so the posted time can differ slightly
                    // from savedAt.
                    statusLiveData.postValue(UpdateState.Updated(Clock.nowMillis()))
                    true
                }
            }
            is HttpClientHelper.FailedHttpResponse -> {
                onError()
                // Posts the failure message and yields false as the result.
                false.apply {
                    statusLiveData.postValue(UpdateState.Failure(response.message))
                }
            }
            else -> {
                false.apply {
                    statusLiveData.postValue(UpdateState.Failure("N/A"))
                }
            }
        }
    }

    fun isSavedWithin(age: Dt): Boolean = !savedAt.isExpired(age)
}
