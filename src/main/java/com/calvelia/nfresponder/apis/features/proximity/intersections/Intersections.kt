/*
 * Bundles the proximity-intersection features behind one object tied to the application context,
 * with the almanac, path analyser and locations database each opened on first use. downloadAllData
 * skips work if a stored timestamp falls inside the throttle window, then hands off to
 * AlmanacRefresher, which downloads only when the saved almanac is older than its cache age.
 * LocationsInterface stores, queries, purges and logs sent locations, running each database call
 * through runSafely so that failures come back as null. The UI getters return the analyser's
 * shared LiveData objects.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrorix.apis.intersections.common.Dt
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.Almanac
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.AlmanacDao
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationSentEntry
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.LocationsDatabase
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.PathsAnalyser
import com.calvelia.nfresponder.apis.features.proximity.intersections.model.PathsAnalyserProgress
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import app.time.Clock
import app.time.days
import app.time.millis
import intersections.EncounterDescriptor
import intersections.IntersectionsConfigHolder
import intersections.IntersectionsPrefs
import intersections.LocationDao
import intersections.toLocationEntry
import intersections.LocationSentStore
import intersections.LocationsDatabaseProvider

class Intersections(aContext: Context) {

    /**
     * The lazily created objects below receive this application context rather than the caller's
     * context.
     */
    private val context = aContext.applicationContext

    private val almanac: Almanac by lazy { Almanac.getOrCreate(this.context) }
    private val analyser: PathsAnalyser by lazy { PathsAnalyser(this.context) }
    private val database: LocationsDatabase by lazy { LocationsDatabaseProvider().getDatabase(this.context) }

    fun analysePaths() = analyser.analyse()

    suspend fun downloadAllData(minAgeThrottling: Dt? = null,
                                alternativeUrl: String? = null): Boolean {

        val lastDownload = IntersectionsPrefs(context).getLong(PREFS_LAST_DOWNLOAD, -1)
        // With no throttle given, the cutoff is one day ahead of now, so a stored past timestamp
        // never exceeds it and the download goes ahead.
        val elapsedSince = minAgeThrottling?.sinceNow() ?: 1.days.fromNow()

        // Example: with a 6-hour throttle the cutoff is now minus 6 hours, so a download 2 hours
        // ago is newer and returns true with no refresh. The default of -1 never passes this
        // check.
        if (lastDownload > elapsedSince.toMillis()) // already downloaded within the throttling period
            return true

        val result = JMCoroutines.withBlocking {
            createRefresher().refreshIfStale(alternativeUrl = alternativeUrl)
        }

        // The timestamp is saved only on success, so a failed download is tried again on the next
        // call.
        if (result) {
            IntersectionsPrefs(context)
                .putValue(PREFS_LAST_DOWNLOAD, Clock.instance.nowMillis())
        }

        return result
    }

    fun createRefresher() = AlmanacRefresher(context, almanac)

    class AlmanacRefresher(private val context: Context, private val almanac: Almanac) {

        fun refreshIfStale(cacheAge: Dt = 1.days,
                           alternativeUrl: String? = null,
                           onError: () -> Unit = {}): Boolean {
            // This is a second check on top of the preference throttle: the download runs only if
            // the almanac was not saved within cacheAge, and otherwise reports success at once.
            return if (!almanac.isSavedWithin(cacheAge))
                almanac.downloadAlmanac(context, alternativeUrl = alternativeUrl, onError = onError)
            else
                true
        }
    }

    // UI

    fun getProgress(): LiveData<PathsAnalyserProgress> {
        // Both getters return fields on PathsAnalyser's companion, so every Intersections instance
        // sees the same streams.
        return PathsAnalyser.progressLiveData
    }

    fun getPaths(): MutableLiveData<List<EncounterDescriptor>> {
        return PathsAnalyser.encountersLiveData
    }

    inner class DaoProvider {
        fun getAlmanacDao(): AlmanacDao = database.almanacDao()
        internal fun getLocationDao(): LocationDao = database.locationDao()
    }
    fun createDaoProvider() = DaoProvider()

    class LocationsInterface(database: LocationsDatabase?) {

        private val dao: LocationDao? = database?.locationDao()
        private val sentDao: LocationSentStore? = database?.locationSendingDao()

        private var lastPurge = -1L

        // Each stored row is passed field by field to transform. A null DAO (sync off) or an
        // exception gives an empty list.
        suspend fun <T> getLocationsSince(since: Long, transform: (provider: String, timestamp: Long, latitude: Double, longitude: Double, accuracy: Float) -> T): List<T> {

            val locations: List<T>? = runSafely {

                dao?.getLocationsSince(since)
                    ?.map { transform(it.provider, it.timestamp, it.latitude, it.longitude, it.accuracy) }
            }

            return locations ?: emptyList()
        }

        suspend fun flush() = runSafely {

            if (IntersectionsConfigHolder.isEnabled) {
                val then = lastPurge.millis
                // Because lastPurge starts at -1, the first flush on each instance always purges.
                // After that, purges happen at most once a day. The value lives only in memory, so
                // a new instance purges again.
                val needToPurge = then < 1.days.sinceNow()

                if (needToPurge) {
                    // This removes entries older than the configured retention period counted back
                    // from now.
                    dao?.deleteOlderThan(IntersectionsConfigHolder.config.retentionPeriod.sinceNow().toMillis())
                    lastPurge = Clock.instance.nowMillis()
                }
            }
        }

        // Every stored entry is flagged outside the perimeter. stateColour defaults to -1 when the
        // caller gives none.
        suspend fun process(location: Location, stateColour: Int = -1) = runSafely {
            dao?.insertLocation(location.toLocationEntry(
                isOutsidePerimeter = true,
                stateColour = stateColour))
        }

        suspend fun markSent(firstLocationTs: Long, quantity: Int, success: Boolean) = runSafely {
            // The row's timestamp is the moment of sending. firstLocationTs and quantity describe
            // the batch that was sent.
            sentDao?.saveSentEntry(LocationSentEntry(
                id = 0L,
                timestamp = Clock.instance.nowMillis(),
                firstLocationTs = firstLocationTs,
                quantity = quantity,
                success = success))
        }

        // Runs the block, printing and swallowing any exception; returns null on failure.
        suspend fun <R> runSafely(block: suspend () -> R): R? {
            return try { block() } catch (e: Exception) { e.printStackTrace(); null }
        }

    }

    fun getAnalysedPaths() = analyser.loadCachedEncounters()
    /**
     * The database is passed only when the config has a retention period. Otherwise the DAOs are
     * null and every LocationsInterface call does nothing, returning null or an empty list.
     */
    fun locationsInterface() = LocationsInterface(if (isSyncEnabled()) database else null)

    private fun isSyncEnabled() = IntersectionsConfigHolder.readConfig().hasRetentionPeriod()

    companion object {
        private const val PREFS_LAST_DOWNLOAD = "LastDownload"
    }

}
