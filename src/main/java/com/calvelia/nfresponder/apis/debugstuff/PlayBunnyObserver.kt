/*
 * Hides the overlay layout of the host's activity when the observed lifecycle reaches ON_DESTROY;
 * host must be assigned before that event or reading the lateinit property throws.
 */
package com.calvelia.nfresponder.apis.debugstuff

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.calvelia.nfresponder.apis.R
import debugmenu.ActivityHolder

class PlayBunnyObserver : LifecycleObserver {
    lateinit var host: ActivityHolder

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroyed() {
        host.activity.findViewById<View>(R.id.overlayLayout).visibility = View.GONE
    }
}
