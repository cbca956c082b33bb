/*
 * Backs a contact suggestion list in which each row shows an avatar, a label and an optional
 * delete button. The list is refilled either directly through updateContacts or by running the
 * Filter, which asks the DataRequestListener for matches on a worker thread and keeps those whose
 * value contains the typed text. Every refill of the shared contacts list happens inside
 * JobManager.runMain and ends with notifyDataSetChanged. Rows with a picture url load their avatar
 * through ImageLoader and mask it into a circle when the bitmap arrives. Each avatar's tag holds
 * its request handle, so a recycled row drops its earlier request before starting a new one.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import app.bitmap.BitmapHelper
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import image.loader.ImageLoader
import java.util.concurrent.ConcurrentHashMap

class ContactListAdapter(private val context: Context) : BaseAdapter(), Filterable {
    interface DataRequestListener {
        @WorkerThread
        fun searchContacts(searchTerms: String): List<MessageContactDescriptor>?
    }

    /**
     * Stays null until setDataRequestListener is called; until then every filter pass yields an
     * empty list.
     */
    private var dataRequestListener: DataRequestListener? = null
    private var verbose = false
    private var showDeleteButtons = true
    /**
     * Only replaced wholesale, by replaceContacts or publishResults, and both do so inside
     * JobManager.runMain.
     */
    private val contacts: ArrayList<MessageContactDescriptor> = ArrayList()
    private val contactFilter = ContactFilter()
    /**
     * Maps each avatar url to the order in which it was first requested.
     */
    private val avatarIndices = ConcurrentHashMap<String, Int>()
    private val imageLoader = ImageLoader(context, 1024 * 1024).setMaxSize(
            context.resources.getDimension(R.dimen.maxAvatarSize).toInt())
    /**
     * Clicks do nothing until setOnDeleteAction installs a handler.
     */
    private var onDeleteAction: (MessageContactDescriptor) -> Unit = ::noOpAction

    fun clearAvatarCache() {
        imageLoader.shutdown()
    }

    private fun replaceContacts(data: Collection<MessageContactDescriptor>) {
        contacts.clear()
        contacts.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Transform the bitmap into a perfect circle
     * @param userBitmap The bitmap to load
     */
    @MainThread
    private fun applyAvatarBitmap(mImage: ImageView, userBitmap: Bitmap?) {
        // A null bitmap leaves the ImageView unchanged, so whatever it showed before stays
        // visible.
        if (userBitmap != null) {
            val size = context.resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt()
            val color = ContextCompat.getColor(context, R.color.white_four)
            // The mask is a white circle whose width and height are both the avatar diameter, cut
            // to whole pixels.
            val alphaMask = BitmapHelper.createCircle(size, size, Color.WHITE)
            val pfpCircle = BitmapHelper.applyMask(userBitmap, color,
                    context.resources.getDimension(R.dimen.messageContactAvatarXPadding).toInt(),
                    context.resources.getDimension(R.dimen.messageContactAvatarYPadding).toInt(),
                    alphaMask)
            mImage.setImageBitmap(pfpCircle)
        }
    }

    /**
     * Thread-safe method for replacing the adapter's contacts from a background thread.
     */
    fun updateContacts(data: Collection<MessageContactDescriptor>) {
        // The caller's collection is copied into contacts inside runMain, so the list is never
        // changed on the caller's own thread.
        JobManager.runMain { replaceContacts(data) }
    }

    override fun getCount(): Int {
        return contacts.size
    }

    override fun getItem(position: Int): MessageContactDescriptor {
        return contacts[position]
    }

    override fun getFilter(): Filter {
        return contactFilter
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so an id refers to a different contact once the list is
        // replaced.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The layout is chosen only when a row is inflated. A recycled row keeps the layout it was
        // built with, even if verbose has changed since.
        val cv = convertView ?: View.inflate(context,
                if (verbose) R.layout.message_contacts_verbose_line_layout else R.layout.message_contacts_line_layout,
                null)
        val avatar = cv.findViewById<ImageView>(R.id.messageContactListAvatar)

        // A recycled row still carries the handle from its previous load, which is removed from
        // the loader before a new load is registered.
        if (avatar.tag != null) {
            val descriptor = avatar.tag as ImageLoader.CallbackHandle
            imageLoader.removeDescriptor(descriptor)
        }
        // Reset here because an earlier use of this row may have hidden the avatar.
        avatar.visibility = View.VISIBLE
        // Get the info
        val info = getItem(position)
        // For example, if urls A, B and A arrive in that order, avatarIndices ends up with A=0 and
        // B=1.
        if (info.pictureUrl.isNotEmpty()) {
            // Remember the order in which avatar urls were requested
            avatarIndices.putIfAbsent(info.pictureUrl, avatarIndices.size)
            val callback = ImageLoader.BitmapCallback { _, bitmap ->
                applyAvatarBitmap(avatar, bitmap)
            }
            avatar.tag = ImageLoader.CallbackHandle(callback)
            imageLoader.loadWithCallback(info.pictureUrl, callback)
        } else {
            // Without a url, users and groups get placeholder icons. Any other type hides the
            // avatar but keeps its space.
            if (info.type == MessageContactDescriptor.Type.USER) {
                avatar.setImageResource(R.drawable.ic_message_contact_person)
            } else if (info.type == MessageContactDescriptor.Type.GROUP) {
                avatar.setImageResource(R.drawable.ic_message_contact_group)
            } else {
                avatar.visibility = View.INVISIBLE
            }
        }
        val mName = cv.findViewById<TextView>(R.id.messageContactListName)
        // Verbose rows always show the value. Otherwise a USER named "Ann" shows "Ann", while a
        // GROUP, or a USER with an empty name, shows its value.
        mName.text = if (verbose) info.value else if (info.type == MessageContactDescriptor.Type.USER && info.name.isNotEmpty())
            info.name else info.value
        val mDeleteContact = cv.findViewById<View>(R.id.messageContactListDeleteUserButton)
        // GONE removes the button's space from the row, unlike INVISIBLE.
        mDeleteContact.visibility = if (showDeleteButtons) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (showDeleteButtons) {
            // The listener captures this row's descriptor, so a click reports the contact the row
            // shows now.
            mDeleteContact.setOnClickListener { v: View -> onDeleteClicked(info, v) }
        }
        return cv
    }

    fun setDataRequestListener(listener: DataRequestListener): ContactListAdapter {
        dataRequestListener = listener
        return this
    }

    fun setOnDeleteAction(onDeleteAction: (descriptor: MessageContactDescriptor) -> Unit) {
        this.onDeleteAction = onDeleteAction
    }

    fun setVerboseResults(verboseResults: Boolean): ContactListAdapter {
        verbose = verboseResults
        return this
    }

    fun setShowDeleteButtons(showDeleteButtons: Boolean): ContactListAdapter {
        this.showDeleteButtons = showDeleteButtons
        return this
    }

    private fun noOpAction(descriptor: MessageContactDescriptor) {}
    private fun onDeleteClicked(info: MessageContactDescriptor, v: View) {
        onDeleteAction(info)
    }

    inner class ContactFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null constraint, a missing listener or a null reply all give an empty list. For
            // example, a search for "ann" keeps a contact whose value is "Joanna@x".
            val list: List<MessageContactDescriptor> = if (constraint != null) {
                val searchTerms = constraint.toString()
                dataRequestListener?.searchContacts(searchTerms)
                        ?.filter { it.value.contains(searchTerms, ignoreCase = true) }
                        ?: emptyList()
            } else {
                emptyList()
            }
            val results = FilterResults()
            results.values = list
            results.count = list.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            JobManager.runMain {
                // The safe cast together with filterIsInstance drops any entries that are not
                // descriptors. If the values are not a List at all, the current contacts stay as
                // they are.
                val descriptors = (results.values as? List<*>)?.filterIsInstance<MessageContactDescriptor>()
                if (descriptors != null) {
                    contacts.clear()
                    contacts.addAll(descriptors)
                    notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        const val DEFAULT_LIMIT = 8
    }
}
