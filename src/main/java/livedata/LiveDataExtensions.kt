package livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes only the values set after this call: a value the live data already holds is not delivered
 * again to the new observer.
 */
fun <T> LiveData<T>.observeFresh(owner: LifecycleOwner, onChanged: (T) -> Unit) {
    var skipCurrent = isInitialized
    observe(owner, Observer { value ->
        if (skipCurrent) {
            skipCurrent = false
            return@Observer
        }
        onChanged(value)
    })
}
