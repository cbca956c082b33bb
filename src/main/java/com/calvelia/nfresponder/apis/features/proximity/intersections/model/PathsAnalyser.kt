/*
 * Asks a query DAO for rows within a distance tolerance, groups them by almanacId, subtracts the
 * gaps between consecutive location fixes from each group's time span, and keeps groups whose
 * remaining time exceeds overlapTime. Results go into the companion's shared lastEncounters, which
 * mirrors each assignment into encountersLiveData, while progressLiveData tracks the run. The kept
 * list is also cached as JSON for loadCachedEncounters to read back. Because LiveData values are
 * set directly, analyse must be called on the main thread.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.model

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.time.millis
import com.google.gson.Gson
import com.belrorix.apis.intersections.common.Dt
import intersections.ElapsedTimer
import intersections.EncounterDescriptor
import intersections.IntersectionsConfigHolder
import intersections.LocationsDatabaseProvider
import intersections.degToRad
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.math.cos
import kotlin.properties.Delegates

class PathsAnalyser(context: Context) {
    companion object {
        /**
         * Shared by all instances; the observer publishes each assignment, but the initial empty
         * list is never published.
         */
        var lastEncounters: List<EncounterDescriptor> by Delegates.observable(listOf()) { _, _, newValue ->
            encountersLiveData.value = newValue
        }

        val progressLiveData = MutableLiveData<PathsAnalyserProgress>().apply {
            value = PathsAnalyserProgress.IDLE
        }
        val encountersLiveData = MutableLiveData<List<EncounterDescriptor>>()
    }

    private val database = LocationsDatabaseProvider().getDatabase(context)
    private val encountersFile = File(context.cacheDir, "Encounters.json")

    private data class EncountersList(val data: List<EncounterDescriptor>)

    init {
        if (lastEncounters.isNotEmpty()) {
            encountersLiveData.value = lastEncounters
        }
    }

    fun analyse(): List<EncounterDescriptor> {
        // When disabled, returns without touching progress, the shared results or the cache file.
        if (!IntersectionsConfigHolder.isEnabled) {
            return emptyList()
        }
        val timer = ElapsedTimer()

        progressLiveData.value = PathsAnalyserProgress.IN_PROGRESS

        val tolerance = IntersectionsConfigHolder.config.distanceMeters.toDouble()

        // The query result is used as a latitude in degrees; null means no data, and finish then
        // marks the run finished and empties the shared results, while the cache file keeps its
        // old contents.
        val averageLat = runBlocking {
            database.locationDao().getTotalDistance()
        }
        if (averageLat == null) {
            return finish(0.0, emptyList())
        }

        // Degrees of longitude per metre at the average latitude
        val matrixFactor = with(cos(averageLat.degToRad())) {
            // For example, an average of 60° gives cos 0.5 and 360 / (4e7 × 0.5) = 1.8e-5; where
            // cos is not positive, the factor is 0.
            if (this > 0.0) {
                360.0 / (4e7 * this)
            } else {
                0.0
            }
        }

        val maxPauseDuration = IntersectionsConfigHolder.config.overlapTime

        // groupBy keeps the query's row order inside each group, so the first and last rows bound
        // the span only if the rows arrive sorted by time.
        val encounters = runBlocking {
            database.locationQueryDao().findEncounters(tolerance, 9e-6, matrixFactor)
        }.groupBy { it.almanacId }

        val filteredEncounters = mutableListOf<EncounterDescriptor>()

        for ((_, intervals) in encounters) {
            val firstItem = intervals.firstOrNull() ?: continue
            val lastItem = intervals.lastOrNull() ?: continue

            val duration = Dt(lastItem.ts - firstItem.ts)
            val locations = database.locationDao().getLocationsInRange(
                firstItem.ts,
                lastItem.ts,
                firstItem.incidentLat,
                firstItem.incidentLon,
                tolerance,
                9e-6,
                matrixFactor
            )

            var pauseDuration = 0L

            if (locations.isNotEmpty()) {
                // Location fixes are flagged false and encounter rows true; the sort is stable, so
                // on equal timestamps the fixes stay ahead of the encounter rows.
                val timeline = (locations.map { Event(it.timestamp, false) } + intervals.map {
                    Event(
                        it.ts,
                        true
                    )
                }).sortedWith(EventComparator())

                // Gaps between consecutive out-of-range fixes are not counted as encounter time
                var prevEvent = timeline.first()
                // The first pass compares the first event with itself and adds 0. Example: fix 0,
                // fix 10, encounter 20, fix 30, fix 40 gives a pause of 10 + 10 = 20.
                for (event in timeline) {
                    if (!prevEvent.wasInRange && !event.wasInRange) {
                        pauseDuration += event.ts - prevEvent.ts
                    }
                    prevEvent = event
                }
            }

            val recordedDuration = duration minus pauseDuration.millis
            // Only this filter uses the reduced time; the stored descriptor keeps the full span.
            if (recordedDuration > maxPauseDuration) {
                filteredEncounters += EncounterDescriptor(
                    firstItem.ts,
                    duration,
                    firstItem.lat,
                    firstItem.lon,
                    firstItem.address,
                    firstItem.notes
                )
            }
        }

        val finalResult = finish(timer.elapsedSeconds(), filteredEncounters)

        val gson = Gson()
        val json = gson.toJson(EncountersList(finalResult))
        // Overwrites the cache on every completed run; an empty result is written as an empty data
        // list.
        encountersFile.writeText(json)

        return finalResult
    }

    fun loadCachedEncounters(): List<EncounterDescriptor> {
        // A missing file, blank text or malformed JSON all end as an empty list.
        return try {
            encountersFile.readText()
                .takeIf { it.isNotBlank() }
                ?.let { direct -> Gson().fromJson(direct, EncountersList::class.java) }
                ?.data
        } catch (t: Exception) {
            null
        }.orEmpty()
            .also {
                // Adopts the cached list only when nothing is held yet, so a fresh analysis result
                // is not replaced by older cached data.
                if (lastEncounters.isEmpty() && it.isNotEmpty()) {
                    lastEncounters = it
                }
            }
    }

    private fun finish(seconds: Double, result: List<EncounterDescriptor>): List<EncounterDescriptor> {
        progressLiveData.value = PathsAnalyserProgress.FINISHED
        lastEncounters = result

        return result
    }

    data class Event(val ts: Long, val wasInRange: Boolean)

    class EventComparator : Comparator<Event> {
        override fun compare(a: Event, b: Event) = a.ts.compareTo(b.ts)
    }

}
