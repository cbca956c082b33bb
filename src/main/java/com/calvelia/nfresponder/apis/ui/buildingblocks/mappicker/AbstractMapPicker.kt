/*
 * Base fragment for map pickers. It exposes a read-only coordinateCallback and a helper that wraps
 * a coroutine continuation so that it can be resumed only once.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.mappicker

import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import kotlin.coroutines.Continuation

open class AbstractMapPicker : Fragment() {
    companion object {
        private fun ignoreCoordinate(coordinate: LatLng?) {}

        // Resumes the wrapped continuation at most once; returns null if it was already resumed.
        internal class ContinuationResumer<T>(continuation: Continuation<in T>) {
            /**
             * Nulled after the first resume, so later calls find nothing to resume.
             */
            private var continuation: Continuation<in T>? = continuation

            fun resume(value: T) = continuation?.let {
                it.resumeWith(Result.success(value))
                continuation = null
            }
        }
    }

    /**
     * Starts as a no-op, so invoking coordinateCallback before any other value exists does
     * nothing.
     */
    private var _coordinateCallback: ((LatLng?) -> Unit) = ::ignoreCoordinate
    val coordinateCallback get() = _coordinateCallback
}
