package app.common2

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.LiveDataVersion

/**
 * Custom observer that observes the livedata with versioning, making sure that it receives only new changes
 *
 * [delegate] the original observer
 * [liveData] the observing livedata
 * [sinceVersion] version of the livedata when observing started
 *
 */
class FreshObserver<T>(
    private val delegate: Observer<in T>,
        private val liveData: LiveData<*>,
        private val sinceVersion: Int
) : Observer<T> {

    override fun onChanged(value: T) {
        // Forwards only when LiveDataVersion.of(liveData) exceeds the number captured at subscription. Anything
        // else is dropped, not queued.
        if (LiveDataVersion.of(liveData) > sinceVersion) {
            delegate.onChanged(value)
        }
    }

    /**
     * Equality and hash use only delegate, so two wrappers of one observer compare equal whatever
     * their sinceVersion.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return delegate == (other as FreshObserver<*>).delegate
    }

    override fun hashCode(): Int {
        return delegate.hashCode()
    }
}

/**
 * Custom method using this method just like regular observe method
 * Observe a livedata but with versioning, making sure that it receives only new changes
 */
fun <T> LiveData<T>.observeFresh(owner: LifecycleOwner, observer: Observer<in T>) {
    // Read before registering, because observe can deliver the current value as soon as the owner
    // is active, and that delivery is compared against this number.
    val currentVersion = LiveDataVersion.of(this)
    this.observe(owner, FreshObserver(observer, this, currentVersion))
}
