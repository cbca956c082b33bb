/*
 * Base for map layers that apply lists of change records. Each record is routed by its change type
 * to the subclass's add, remove, update or ensure handler, and loading state is reported through
 * the progress callback as a resource moves through loading, success and error.
 */
package app.map.overlay

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.calvelia.nfresponder.apis.features.map.model.BaseDiff
import com.calvelia.nfresponder.apis.features.map.model.Diff
import com.calvelia.nfresponder.apis.utils.resource.Resource

abstract class DeltaLayer<T : BaseDiff>(
    val context: Context,
    val map: GoogleMap,
    private val progress: (isLoading: Boolean, message: String?) -> Unit
) {
    protected abstract fun addItem(item: T)
    protected abstract fun removeItem(item: T): Unit?
    protected abstract fun ensureItem(item: T)

    /**
     * Progress is raised before the first delta and lowered after the last, so an empty list still
     * switches loading on and off.
     */
    private fun applyDeltas(deltas: List<T>){
        progress(true, null)
        deltas.forEach { dispatchDelta(it) }
        progress(false, null)
    }

    // Routes a delta to the handler for its change type
    fun dispatchDelta(delta: T){
        when (delta.diff) {
            Diff.REMOVE -> removeItem(delta)
            Diff.NEW -> addItem(delta)
            Diff.UPDATED -> updateItem(delta)
            Diff.SUSTAIN -> ensureItem(delta)
            // A delta whose change type is unknown changes nothing.
            Diff.UNDEFINED -> Unit
        }
    }

    fun applyResource(elementResource: Resource<out List<T>>) {
        when (elementResource.status){
            Resource.Status.LOADING -> progress(true, null)
            // A successful resource must carry data, because a null list throws here.
            Resource.Status.SUCCESS -> applyDeltas(elementResource.data!!)
            Resource.Status.ERROR -> progress(false, elementResource.message)
            else -> Unit
        }
    }

    /**
     * Removing before adding lets an update redraw the item with its new data under the same key.
     */
    protected open fun updateItem(item: T){
        removeItem(item)
        addItem(item)
    }
}
