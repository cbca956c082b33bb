/*
 * Resolves a Location to an Address on a JobManager job: resolveAddress first asks a cache shared
 * by all instances for a stored address within 10 m, otherwise queries the platform Geocoder for
 * one result, caches any hit and passes it, or null, to the callback.
 */
package location.geo

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

class ReverseGeocoder(private val context: Context) {

    companion object {
        private val inProgress = AtomicBoolean(false)

        /**
         * Joins address lines with separator, so lines "A" and "B" give "A\nB", while a null
         * address or one with no lines (index -1) returns fallback.
         */
        fun join(address: Address?, separator: String = "\n", fallback: String = ""): String =
            address?.takeIf { it.maxAddressLineIndex >= 0 }
                ?.let { (0..it.maxAddressLineIndex).joinToString(separator) { i -> it.getAddressLine(i) } }
                ?: fallback
    }

    private val cache: GeocodeCache by lazy { GeocodeCache() }

    private class GeocodeCache {

        private data class GeoPair(val location: Location, val address: Address)

        companion object {
            /**
             * Held in the companion, so every GeocodeCache, and therefore every ReverseGeocoder,
             * shares these pairs and this lock.
             */
            private val store = ConcurrentLinkedQueue<GeoPair>()
            private val lock = ReentrantReadWriteLock()
        }

        /**
         * Picks the nearest stored pair by distanceTo in metres; a nearest pair 7 m away reuses
         * its address, while 12 m or an empty store gives null.
         */
        fun find(location: Location): Address? {
            lock.readLock().withLock {
                // Reuse the closest cached address when it lies within 10 m
                return store.minByOrNull { it.location.distanceTo(location) }
                    ?.takeIf { it.location.distanceTo(location) < 10f }
                    ?.address
            }
        }

        fun store(location: Location, address: Address) {
            lock.writeLock().withLock {
                store.add(GeoPair(location, address))
            }
        }

    }

    fun reverseGeocode(location: Location, onDone: (Address?) -> Unit) {
        inProgress.compareAndSet(false, true)
        JobManager.submit {
            resolveAddress(location, onDone)
        }
    }

    private fun resolveAddress(location: Location, callback: (Address?) -> Unit) {
        var address = cache.find(location)
        if (address != null) {
            callback(address)
            return
        }

        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Asks for at most one result; an empty or null list yields null.
            val results = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            address = results?.firstOrNull()
            if (address != null) {
                cache.store(location, address)
            }
            callback(address)
        } catch (e: IOException) {
            e.printStackTrace()
            callback(null)
        } finally {
            inProgress.set(false)
        }
    }
}
