/*
 * On ON_DESTROY, resumes the held continuation with null, so a coroutine waiting for a coordinate
 * ends without one.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.mappicker

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.maps.model.LatLng

class RequestCoordinateObserver : LifecycleObserver {
    /**
     * Must be assigned before ON_DESTROY; otherwise lateinit access throws.
     */
    internal lateinit var continuationResumer: AbstractMapPicker.Companion.ContinuationResumer<LatLng?>

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        continuationResumer.resume(null)
    }
}
