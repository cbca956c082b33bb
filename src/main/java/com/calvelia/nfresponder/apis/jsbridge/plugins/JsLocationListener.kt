/*
 * Batches JavaScript callbacks that are waiting for a location and answers all of them with the
 * next fix. queue stores each callback. setFacade attaches this listener to a LocationRequest2
 * once. onLocation drains the queue and then calls reset, which detaches the listener only if no
 * callbacks remain.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import android.location.Location
import app.jsbridge.JsCallback2
import app.json2.JsonBuilder
import app.location3.LocationListener2
import app.location3.LocationRequest2
import org.json.JSONObject
import java.util.concurrent.ConcurrentLinkedQueue

class JsLocationListener: LocationListener2 {

    /**
     * Lock-free queue, because queue is not synchronized and may run alongside onLocation.
     */
    private val pendingLocationListeners: ConcurrentLinkedQueue<JsCallback2> = ConcurrentLinkedQueue()
    private var facade: LocationRequest2? = null

    /**
     * Leaves the listener attached while callbacks are still waiting, so a callback queued during
     * a drain is served by the next fix.
     */
    @Synchronized
    private fun reset() {
        if (facade != null && pendingLocationListeners.isEmpty()) {
            LocationRequest2.removeListener(this)
            facade = null
        }
    }

    override fun onLocation(location: Location) {
        // With no facade attached, the flag passed is null, and locationToJson reports that as
        // false.
        val data = locationToJson(location, facade?.let { it.getFixedLocation() != null })
        while (true) {
            // poll removes each callback, so each one is answered at most once.
            val callback = pendingLocationListeners.poll()?: break
            // Skips callbacks that already finished, but still removes them from the queue.
            if (!callback.isFinished) {
                callback.resolve(data)
            }
        }
        reset()
    }

    override fun onLocationReported(location: Location) {

    }

    /**
     * Does not attach the listener; setFacade is needed before any fix arrives.
     */
    fun queue(callbackContext: JsCallback2) {
        pendingLocationListeners.add(callbackContext)
    }

    @Synchronized
    fun setFacade(facade: LocationRequest2): JsLocationListener {
        // Only the first facade is attached, and later calls are ignored until reset clears it.
        if (this.facade == null) {
            facade.addListener(this)
            this.facade = facade
        }
        return this
    }

    companion object {

        /**
         * Accuracy is a Float and is widened to Double, and isFixedLocation is true only for an
         * explicit true.
         */
        fun locationToJson(location: Location, isFromFixedLocation: Boolean?): JSONObject {
            return JsonBuilder()
                .putBuilder("coords",
                    JsonBuilder()
                        .putNumber("latitude", location.latitude)
                            .putNumber("longitude", location.longitude)
                            .putNumber("accuracy", location.accuracy.toDouble())
                            .putNumber("altitude", location.altitude)
                )
                .putNumber("timestamp", location.time)
                .putBoolean("isFixedLocation", isFromFixedLocation == true)
                .json
        }
    }


}
