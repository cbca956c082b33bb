/*
 * Lists media buckets in a grid, and tapping one adds a GalleryFragment for that bucket on top and
 * onto the back stack. The result comes back indirectly: the gallery writes "path" into this
 * fragment's arguments and pops, and the back-stack listener reads that value and delivers it as a
 * File. Destroying the view delivers null. The delivered flag lets only the first of these reach
 * pickCallback, so each instance reports at most one result.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks.gallery

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.calvelia.nfresponder.apis.R
import app.gallery.BucketImage
import app.gallery.MediaBuckets
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class MediaPickerFragment : Fragment() {
    companion object {
        /**
         * Only the position is used; the view and row id are ignored.
         */
        private fun onBucketSelected(fragment: MediaPickerFragment, view: AdapterView<*>?, thiz: View?, i: Int, l: Long) {
            fragment.openBucket(i)
        }
        private fun onBackStackChanged(fragment: MediaPickerFragment) {
            fragment.deliverFromArguments()
        }
    }

    private var pickCallback: ((File?) -> Unit)? = null
    private lateinit var adapter: BucketAdapter
    /**
     * Kept in a field because removeOnBackStackChangedListener needs the same instance that was
     * added.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        onBackStackChanged(this)
    }
    /**
     * Nothing shown ever resets it, so it stays true once set.
     */
    private var delivered = AtomicBoolean(false)

    // Invokes the callback only for the first result.
    private fun deliverResult(path: File?) {
        // The atomic false-to-true swap lets only the first caller through, even if a back-stack
        // change and onDestroyView both deliver.
        if (delivered.compareAndSet(false, true)) {
            pickCallback?.invoke(path)
        }
    }

    private fun deliverFromArguments() {
        // Back-stack changes also fire when the gallery is pushed. At that point "path" has not
        // been written yet, so nothing is delivered.
        if (activity != null && isVisible) {
            arguments?.getString("path")?.let { path ->
                if (path.isNotEmpty())
                    deliverResult(File(path))
            }
        }
    }

    private fun openBucket(i: Int) {
        // getItem may return null, in which case no gallery is opened but the listener is still
        // registered.
        val bucket = adapter.getItem(i)
        bucket?.let { b ->
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            // add keeps this fragment in place under the gallery, so it stays visible while the
            // gallery is shown.
            transaction.add(R.id.galleryContainer, GalleryFragment.newInstance(b.bucketId), "GalleryFragment")
            transaction.addToBackStack("GalleryFragment")
            transaction.commit()
        }
        // Removing before adding keeps repeated bucket taps from registering the listener more
        // than once.
        requireActivity().supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        requireActivity().supportFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_buckets, container, false)
        val gridView = fragmentView.findViewById<GridView>(R.id.bucketsGridView)
        val context = requireContext()
        val buckets = MediaBuckets.listBuckets(context)
        adapter = BucketAdapter(context, buckets)
        gridView.adapter = adapter
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onBucketSelected(this, parent, view, position, id)
        }
        return fragmentView
    }

    override fun onDestroyView() {
        // Unregisters first so that back-stack changes after the view is gone do not reach
        // deliverFromArguments.
        activity?.supportFragmentManager?.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
        // Reports null when the picker closes without a pick; this is ignored if a path was
        // already delivered.
        deliverResult(null)
    }

    private class BucketAdapter(context: Context, private val buckets: List<BucketImage>) :
        ArrayAdapter<BucketImage>(context, R.layout.bucket_layout, buckets)
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val bucketView = convertView ?:
                LayoutInflater.from(context).inflate(R.layout.bucket_layout, null)
            val textView = bucketView.findViewById<TextView>(R.id.textView)
            // Shows the name of the bucket at this position from the list the adapter was built
            // with.
            textView.text = buckets[position].name
            return bucketView
        }
    }
}
