/*
 * Keeps one shared, size-capped log of location events reported by several callers. Each public
 * add method wraps its argument in a HistoryItem subclass and hands it to addItem. Every item
 * records TimeUtil.systemNowMillis() when it is built. addItem appends the item to a concurrent
 * queue and drops the oldest entries once there are more than 1000.
 */
package app.location.history

import android.location.Location
import app.time2.TimeUtil
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A single repository for logging location history. Location updates from multiple sources are
 * aggregated.
 */
class LocationHistory private constructor() {

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized initialization, so only one LocationHistory is
         * built even if several threads read instance first.
         */
        private val INSTANCE : Lazy<LocationHistory> = lazy { LocationHistory() }
        val instance : LocationHistory get() = INSTANCE.value

        private val DATE_FORMAT = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
    }

    private open class HistoryItem {
        /**
         * Set when the item is constructed, so it marks when the event was logged, not the
         * location's own fix time.
         */
        private val timestamp: Long = TimeUtil.systemNowMillis()
    }

    private class BulkItem(private val timeRange : LongRange) : HistoryItem() {
        /**
         * The range runs from the first non-null time to the last one, in collection order rather
         * than by min and max. For example, times 100, null, 250 give 100..250. An empty or
         * all-null collection gives LongRange.EMPTY.
         */
        constructor(bulk: Collection<Location?>) : this(
            bulk.mapNotNull { it?.time }.let { ts -> ts.firstOrNull()?.let { LongRange(it, ts.lastOrNull() ?: Long.MAX_VALUE) } ?: LongRange.EMPTY }
        )
    }
    private class TimeRangeItem(
        private val minTime: Long, private val requiredTime: Long, private val maxTime: Long
    ) : HistoryItem()
    private open class SampleItem(private val sampleTime : Long) : HistoryItem() {
        constructor(location: Location) : this(location.time)
    }
    private class FixedLocationItem(private val fixedLocation : Location?) : HistoryItem()

    private val history: ConcurrentLinkedQueue<HistoryItem> = ConcurrentLinkedQueue()

    private fun addItem(historyItem: HistoryItem) {
        history.add(historyItem)
        /**
         * A loop rather than a single poll, so the queue gets back to 1000 even when concurrent
         * adds overshoot. poll removes the head, which is the oldest item.
         */
        while (history.size > 1000) {
            history.poll()
        }
    }

    fun addBulk(bulk: Collection<Location?>) = addItem(BulkItem(bulk))

    fun addTimeRange(min: Long, req: Long, max: Long) =
            addItem(TimeRangeItem(min, req, max))

    fun addLocation(location: Location) = addItem(SampleItem(location))

    fun addFixedLocation(fixedLocation: Location?) = addItem(FixedLocationItem(fixedLocation))

}
