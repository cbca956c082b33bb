/*
 * Shows the images of one media bucket in a grid and, when one is tapped, writes its path into the
 * picker fragment's arguments and pops the back stack. The bucket id travels through the fragment
 * arguments set by newInstance and is read in onCreate. onCreateView then fills the images list,
 * which backs the adapter and is indexed by the click handler. Each grid cell loads its image
 * through Glide.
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
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.calvelia.nfresponder.apis.R
import app.gallery.BucketImage
import app.gallery.MediaBuckets

class GalleryFragment : Fragment() {

    companion object {
        /**
         * Stores bucketId under the "bucketId" key, the same key onCreate reads back.
         */
        @JvmStatic fun newInstance(bucketId: String) = GalleryFragment().apply {
            Bundle().also { bundle ->
                bundle.putString("bucketId", bucketId)
                arguments = bundle
            }
        }

        // Hands the chosen image path to the picker through its arguments and returns to it.
        private fun onImageSelected(fragment: GalleryFragment, view: AdapterView<*>?, thiz: View?, i: Int, l: Long) {
            // The cast throws if no fragment carries this tag or if it is not a
            // MediaPickerFragment.
            val pickerFragment =
                fragment.requireActivity().supportFragmentManager.findFragmentByTag("PickerFragmentTag")
                        as MediaPickerFragment
            // Grid position i matches the index in images because the adapter shows that same
            // list.
            pickerFragment.arguments?.putString("path", fragment.images[i].path)
            // Popping changes the back stack, which fires the picker's listener so that it can
            // read "path".
            fragment.requireActivity().supportFragmentManager.popBackStack()
        }
    }

    private var bucketId: String? = null
    private val images = ArrayList<BucketImage>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when there are no arguments; onCreateView then passes an empty string through
        // orEmpty.
        bucketId = arguments?.getString("bucketId")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_gallery, container, false)
        val gridView = fragmentView.findViewById<GridView>(R.id.galleryGridView)
        images.addAll(MediaBuckets.listImagesInBucket(requireContext(), bucketId.orEmpty()))
        gridView.adapter = ImageAdapter(requireContext(), images)
        gridView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onImageSelected(this, parent, view, position, id)
        }

        return fragmentView
    }

    private class ImageAdapter(context: Context, private val images: List<BucketImage>) :
        ArrayAdapter<BucketImage>(context, R.layout.image_layout, images)
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled cell when the grid offers one and inflates only otherwise.
            val view = convertView ?:
            LayoutInflater.from(context).inflate(R.layout.image_layout, null)
            // Shows ring_progress until the file at this path loads, then center-crops it into the
            // cell.
            Glide.with(context).load(images[position].path)
                .placeholder(R.drawable.ring_progress).centerCrop()
                .into(view.findViewById<ImageView>(R.id.imageView))
            return view
        }
    }
}
