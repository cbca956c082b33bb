package app.message.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import app.concurrent.getOrPut
import image.loader.ImageLoader
import app.text.RegexExtractor
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * This class looks after setting up and populating the pager that shows thumbnails
 * of the attachments that a message comes with.
 */
class MessageAttachmentPagerAdapter : PagerAdapter() {
    private var messageAttachments: Message2? = null
    private var imageLoader: ImageLoader? = null
    /**
     * One thumbnail URL can feed several live pages, so each key holds a list. Emptied lists stay
     * in the map.
     */
    private val pendingThumbs = ConcurrentHashMap<String, ArrayList<AttachmentView>>()
    private var onItemClick: (Message2.Attachment) -> Unit = { }

    /**
     * This is the pager's item key. isViewFromObject pairs it with its page view.
     */
    class AttachmentView(
        var attachment: Message2.Attachment?,
        view: View,
        var position: Int
    ) {
        /**
         * Held weakly so a pending load never keeps a destroyed page's view alive.
         */
        private val viewRef = WeakReference(view)
        val view: View?
            get() = viewRef.get()

        fun release() {
            viewRef.clear()
            attachment = null
            position = -1
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val attView = item as? AttachmentView ?: return
        container.removeView(attView.view)
        // Unregister before release, because release nulls the attachment and the URL key would be
        // lost.
        attView.attachment?.thumbnailUrl?.let { pendingThumbs[it]?.remove(attView) }
        attView.release()
    }

    /**
     * Until attachMessage runs again, new pages are registered but get neither a thumbnail nor an
     * icon.
     */
    fun releaseImageLoader() {
        imageLoader?.shutdown()
        imageLoader = null
    }

    override fun instantiateItem(container: ViewGroup, position: Int): AttachmentView {
        val view = View.inflate(container.context, R.layout.message_attachment_thumbnail, null)
        val thumbImage = view.findViewById<View>(R.id.messageReaderAttachmentThumb) as ImageView
        container.addView(view)

        val attachment = messageAttachments?.attachments?.get(position)
        val newAttView = AttachmentView(attachment, view, position)

        // There is no thumbnail for this attachment so break here
        val thumbUrl = attachment?.thumbnailUrl
        if (attachment == null || thumbUrl.isNullOrEmpty())
            return newAttView

        // Adds a reference to this view, so when the thumbnail is ready, we know where to put it
        pendingThumbs.getOrPut(thumbUrl) { arrayListOf() }.add(newAttView)
        // Passes clicks on the thumbnail to the current item click callback.
        view.setOnClickListener { onItemClick(attachment) }

        // Without an image loader the thumbnail cannot be loaded.
        val loader = imageLoader ?: return newAttView

        // The file type icon also stands in when the loader returns no bitmap.
        val defaultImageRes = getThumbnailForFile(attachment.fileName ?: "")
        // The page was registered above before loading starts, so a callback for this URL can
        // reach it.
        val thumbImg = loader.loadWithCallback(
            thumbUrl, ThumbnailLoadCallback(defaultImageRes)
        )

        // Shows the returned bitmap, or the file type icon if there is none.
        when (thumbImg) {
            null -> thumbImage.setImageResource(defaultImageRes)
            else -> thumbImage.setImageBitmap(thumbImg)
        }
        return newAttView
    }

    /**
     * Callback that updates every pending thumbnail view registered for the loaded URI.
     */
    private inner class ThumbnailLoadCallback(fallbackResource: Int) : ImageLoader.BitmapCallback {
        // Falls back to the question icon when no valid resource was given.
        private val fallbackIcon = when {
            (fallbackResource <= 0) -> R.drawable.ic_message_question_icon
            else -> fallbackResource
        }

        override fun onBitmapReady(uri: String, bitmap: Bitmap?) {
            // Any exception while updating views is dropped, and affected pages keep their
            // previous image.
            try {
                pendingThumbs[uri]?.forEach { v ->
                    val thumbImage = v.view?.findViewById<ImageView>(R.id.messageReaderAttachmentThumb)
                    when (bitmap) {
                        null -> thumbImage?.setImageResource(fallbackIcon)
                        else -> thumbImage?.setImageBitmap(bitmap)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun getCount(): Int = messageAttachments?.attachments?.size ?: 0

    override fun getItemPosition(item: Any): Int {
        val attView = item as? AttachmentView ?: return PagerAdapter.POSITION_NONE
        val current = messageAttachments?.attachments?.getOrNull(attView.position)
        return if (current != null && current === attView.attachment) attView.position
        else PagerAdapter.POSITION_NONE
    }

    /**
     * Each page takes 30% of the width, so just over three thumbnails show at once.
     */
    override fun getPageWidth(position: Int): Float = 0.3f

    override fun isViewFromObject(view: View, item: Any): Boolean {
        val attView = item as? AttachmentView ?: return false
        // After release the weak view is null, so a released item matches no view.
        return attView.view == view
    }

    fun attachMessage(context: Context, message: Message2): MessageAttachmentPagerAdapter {
        // Creates the image loader on first use.
        if (imageLoader == null) imageLoader = ImageLoader(context, 512 * 1024)
        // Forces this onto the UI thread.
        JobManager.runMain {
            // Swapping the message and notifying in the same main-thread step keeps getCount in
            // step with the pager.
            messageAttachments = message
            notifyDataSetChanged()
        }
        return this
    }

    fun setOnItemClick(callback: (Message2.Attachment) -> Unit) {
        onItemClick = callback
    }

    companion object {
        /**
         * Using the full file name, returns the thumbnail image that best suits that.
         *
         * @param fileName The file name from the web service.
         * @return The integer resource representing the appropriate drawable
         */
        fun getThumbnailForFile(fileName: String): Int {
            // Resolves the file suffix of the attachment, to see if matches one we recognise.
            val suffix = RegexExtractor.extractGroup(".*\\.(\\w+)", fileName.lowercase())

            // Attempts to match a document extension. If the file is either
            // Microsoft XLS(X), DOC(X), PPT(X) or PDF format, there are icons
            // we can show.
            return when {
                // No suffix, so the default icon is used
                suffix.isNullOrEmpty() -> R.drawable.other_thumb
                // XLS(X)
                suffix.matches(Regex("xlsx?")) -> R.drawable.excel_thumb
                // DOC(X)
                suffix.matches(Regex("docx?")) -> R.drawable.word_thumb
                // PDF
                suffix.matches(Regex("pdf")) -> R.drawable.pdf_thumb
                // PPT(X)
                suffix.matches(Regex("pptx?")) -> R.drawable.powerpoint_thumb
                // Everything else is treated as an unknown file type.
                else -> R.drawable.other_thumb
            }
        }
    }
}
