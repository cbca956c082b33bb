/*
 * Shows a grid of image files and folders from the app's external DCIM folder and reports the
 * image the user taps. The fragment creates an ImageGridAdapter whose tap callback goes through
 * deliver, which lets onDone fire once, and destroying the view delivers null if nothing was
 * picked. The adapter scans folders through JobManager, builds a whole new entry list with the
 * parent folder first, and swaps it in through JobManager.runMain before notifying the grid. The
 * first load is flat and gathers images from every subfolder, while tapping a folder later lists
 * only its direct subfolders and images.
 */
package com.calvelia.nfresponder.apis.ui.buildingblocks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import app.bitmap.BitmapHelper

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.threading.JobManager

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class ImagePicker : CustomArgsFragment() {
    // Set by the caller; gets the picked file, or null when the picker closes without a pick.
    var onDone:((File?)->Unit)? = null
    /**
     * compareAndSet flips this from false to true at most once, so whichever of a tap or
     * onDestroyView comes first decides the result and later calls are ignored.
     */
    private val finished = AtomicBoolean(false)

    // the callback fires only once, either with the chosen file or with null
    private fun deliver(f: File?) {
        if (finished.compareAndSet(false, true)) onDone?.invoke(f)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.image_picker_grid, container, false)
        val adapter = ImageGridAdapter { deliver(it) }
        // When no DCIM folder is returned, nothing is loaded and the grid stays empty.
        activity?.getExternalFilesDir(Environment.DIRECTORY_DCIM)?.let { m->
            adapter.loadFolder(m, true)
        }
        view.findViewById<GridView>(R.id.pickerGrid).adapter = adapter
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After a pick, this call finds finished already set and does nothing; otherwise the
        // caller learns that the picker closed with null.
        deliver(null)
    }

    private class ImageGridAdapter(
        private val onDone:(File)->Unit
    ) : BaseAdapter() {
        /**
         * These are matched against the lowercased name, so "IMG_1.JPG" counts as ".jpg".
         */
        private val imageExtensions = arrayOf(".png", ".jpg", ".jpeg")
        private var entries = ArrayList<File>()

        /**
         * Recurses into every subfolder and returns only matching files, never folders; a folder
         * whose listFiles returns null is skipped.
         */
        private fun collectImages(root: File): ArrayList<File> {
            val list = ArrayList<File>()
            root.listFiles()?.forEach { f ->
                when {
                    f.isDirectory -> {
                        list.addAll(collectImages(f))
                    }
                    f.isFile -> {
                        for (ext in imageExtensions) {
                            if (f.name.lowercase().endsWith(ext)) {
                                list.add(f)
                                // Stops at the first matching extension, so each file is added
                                // once.
                                break
                            }
                        }
                    }
                }
            }
            return list
        }

        fun loadFolder(newPath: File, flat: Boolean = false) {
            // The scan runs as a JobManager job, and the grid keeps its old entries until the
            // result is posted back.
            JobManager.submit { scanFolder(newPath, flat,this@ImageGridAdapter) }
        }

        // newest first
        private class LastModifiedComparator : Comparator<File> {
            override fun compare(a: File, b: File): Int =
                compareValues(b.lastModified(), a.lastModified())
        }

        // folders before files
        private class FileTypeComparator : Comparator<File> {
            override fun compare(a: File, b: File): Int {
                // Folders rank 0, files rank 1 and anything that is neither ranks -1, so such an
                // entry sorts before folders.
                val ra = if (a.isDirectory) 0 else if (a.isFile) 1 else -1
                val rb = if (b.isDirectory) 0 else if (b.isFile) 1 else -1
                return compareValues(ra, rb)
            }
        }

        override fun getCount(): Int = entries.size
        override fun getItem(position: Int): File = entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Cached in each cell view's tag, so recycled cells skip the findViewById lookups.
         */
        data class CellHolder(private val image:ImageView,private val text:TextView) {
            constructor(view: View):this(
                view.findViewById(R.id.pickerCellImage),
                view.findViewById(R.id.pickerCellText)
            )
            fun getImageView() = image
            fun getTextView() = text
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled cells keep their old state, so each branch below resets the text
            // visibility, the image and the click listener.
            val v = convertView ?: View.inflate(parent!!.context, R.layout.one_picker_grid_item, null)
            ((v.tag as CellHolder?) ?: CellHolder(v)).also {
                v.tag = it
            }.let {ch->
                val n = getItem(position)
                if (n.isDirectory) {
                    // the first entry is the parent folder
                    ch.getTextView().also { tv-> tv.visibility = View.VISIBLE;tv.text = if (position==0) ".." else n.name }
                    ch.getImageView().setImageResource(R.drawable.ic_folder_white_24dp)
                    ch.getImageView().setOnClickListener { onFolderClicked(n);Unit}
                } else {
                    // prefer the EXIF thumbnail, fall back to a downsampled decode
                    val thumb = try { ExifInterface(n.absolutePath).thumbnail } catch (e: IOException) { null }
                    // A file with no EXIF thumbnail, or one whose bytes fail to decode, leaves
                    // bitmap null and falls through to the sampled decode below.
                    var bitmap = thumb?.let<ByteArray, Bitmap?> { bits ->
                        BitmapFactory.decodeByteArray(bits, 0, bits.size)
                    }
                    if (bitmap==null) {
                        // Asks BitmapHelper for a sample size that fits a 500 by 500 target before
                        // decoding.
                        bitmap = BitmapHelper.decodeSampled(
                            n.absolutePath,
                            BitmapHelper.calculateInSampleSize(n.absolutePath, 500, 500)
                        )
                    }
                    if (bitmap!=null) {
                        ch.getTextView().visibility = View.GONE
                        ch.getImageView().setImageBitmap(bitmap)
                        ch.getImageView().setOnClickListener { onImageClicked(n); Unit}
                    } else {
                        ch.getTextView().visibility = View.VISIBLE
                        ch.getTextView().text = n.name
                        ch.getImageView().setImageResource(R.drawable.ic_broken_image_white_24dp)
                        // A tap on a file that could not be decoded is ignored.
                        ch.getImageView().setOnClickListener(::onBrokenClicked)
                    }
                }
            }
            return v
        }

        /**
         * Navigation always uses the non-flat listing, which shows direct children only.
         */
        private fun onFolderClicked(n: File) = loadFolder(n)

        private fun onImageClicked(n:File) = onDone(n)

        private fun onBrokenClicked(v:View) {}

        companion object {
            private fun scanFolder(
                folder: File,
                flat: Boolean,
                adapter: ImageGridAdapter
            ) {
                val newEntries = ArrayList<File>().also { it.clear() }
                // Entry 0 is the parent, or the folder itself when it has no parent, which is why
                // getView labels position 0 as "..".
                newEntries.add(folder.parentFile ?: folder)

                if (!flat) {
                    // An unreadable folder yields only the parent entry; otherwise subfolders come
                    // first and then images, each group in listFiles order.
                    val list = folder.listFiles() ?: emptyArray()
                    newEntries.addAll(list.filter { it.isDirectory })
                    newEntries.addAll(list.filter { f ->
                        f.isFile && adapter.imageExtensions.any { ext ->
                            f.name.lowercase().endsWith(ext)
                        }
                    })
                } else {
                    // sortedWith is stable, so the second sort ranks entries by type and keeps the
                    // newest-first order within each rank; collectImages returns only files, so
                    // the newest-first order stands.
                    val collected = adapter.collectImages(folder)
                        .sortedWith(LastModifiedComparator())
                        .sortedWith(FileTypeComparator())
                    newEntries.addAll(collected)
                }

                // The full list is built before it is handed over, so the adapter never exposes a
                // half-filled list.
                JobManager.runMain { updateEntries(adapter, newEntries) }
            }

            private fun updateEntries(
                adapter: ImageGridAdapter,
                newEntries: ArrayList<File>,
            ) {
                // Replaces the list rather than editing it, then tells the grid to redraw.
                adapter.entries = newEntries
                adapter.notifyDataSetChanged()
            }
        }
    }
}
