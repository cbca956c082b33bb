package geo

import android.app.Application
import android.location.Location
import app.location3.LocationListener2
import app.location3.LocationRequest2
import java.util.concurrent.CopyOnWriteArraySet
import logging.Logger

/**
 * Location tracker for a map screen. Once started it listens to the shared location manager and
 * hands each readout and report to the listeners added here, except while it is paused. Pauses
 * are counted by reason: updates flow again only when every reason that paused them has resumed.
 */
class AssetDetailsEffect(private val application: Application) {

    private val listeners = CopyOnWriteArraySet<LocationListener2>()
    private val pauseReasons = mutableMapOf<String, Int>()
    private var started = false

    private val forwarder = object : LocationListener2 {
        override fun onLocation(location: Location) {
            if (isPaused()) return
            listeners.forEach { it.onLocation(location) }
        }

        override fun onLocationReported(location: Location) {
            if (isPaused()) return
            listeners.forEach { it.onLocationReported(location) }
        }
    }

    @Synchronized
    private fun isPaused(): Boolean = pauseReasons.isNotEmpty()

    /** Registers with the shared location manager; later calls do nothing until [stopUpdates]. */
    @Synchronized
    fun startUpdates() {
        if (started) return
        started = true
        LocationRequest2.create(application).addListener(forwarder)
    }

    /** Unregisters from the shared location manager. */
    @Synchronized
    fun stopUpdates() {
        started = false
        LocationRequest2.removeListener(forwarder)
    }

    @Synchronized
    fun pauseUpdates(reason: String) {
        pauseReasons[reason] = (pauseReasons[reason] ?: 0) + 1
        Logger.debug("Location updates paused by $reason")
    }

    /** Undoes one pause of [reason]; returns true when no pause is left. */
    @Synchronized
    fun resumeUpdates(reason: String): Boolean {
        val count = pauseReasons[reason] ?: 0
        if (count <= 1) pauseReasons.remove(reason) else pauseReasons[reason] = count - 1
        Logger.debug("Location updates resumed by $reason")
        return pauseReasons.isEmpty()
    }

    fun addListener(listener: LocationListener2) {
        listeners.add(listener)
    }

    fun removeListener(listener: LocationListener2?) {
        if (listener != null) listeners.remove(listener)
    }
}
