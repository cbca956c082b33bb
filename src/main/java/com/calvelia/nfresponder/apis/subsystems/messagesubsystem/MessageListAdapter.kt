/*
 * Feeds an AdapterView with Message2 rows, drawing an inbox layout or an outbox layout depending
 * on the mode passed to the last setItems call. setItems and the messageKindFilter setter both
 * rebuild the shown rows from the full set kept in filteredItems through JobManager.runMain, then
 * notify the view. getView picks the row builder by mode and tags each row with that mode, so a
 * recycled row is reused only for the same layout. Icon avatars are made once per drawable and
 * kept in bitmapCache until the mode changes, while inbox avatars from a URL load through
 * ImageLoader. Setting busy rebinds the rows, which disables and dims the inbox more button.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageKind
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessagesListMode
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util.ifNullOrEmpty
import util2.resolve
import app.time2.TimeFormatter
import app.time2.TimeUtil
import app.dimens.DpConverter
import app.bitmap.BitmapHelper
import image.loader.ImageLoader
import messaging.findByUserId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class MessageListAdapter : BaseAdapter() {

    /**
     * Rows currently shown, meaning the entries of filteredItems that pass the active kind filter;
     * getCount, getItem and getItemId all read this list.
     */
    private val items = ArrayList<Message2>()
    /**
     * Every message from the last setItems call, before kind filtering. Both rebuild paths filter
     * from here, so a new filter can bring back rows that an earlier filter hid.
     */
    private val filteredItems = ArrayList<Message2>()

    /**
     * Stays NONE until setItems supplies a mode, and getView returns blank views while it is NONE.
     */
    private var listMode = MessagesListMode.NONE
    /**
     * Created on the first getView and then reused for every avatar load.
     */
    private var imageLoader: ImageLoader? = null
    /**
     * Avatar bitmaps keyed by drawable resource id, plus key 0 for the plain outbox circle; key 0
     * cannot clash because Android resource ids are never 0. Cleared whenever the list mode
     * changes.
     */
    private val bitmapCache = SparseArray<Bitmap>()
    /**
     * Loaded once at 16dp square and shared by every row that shows it.
     */
    private var backArrowDrawable: Drawable? = null
    /**
     * Notifies only on a real change, so setting the same value again does not rebind; the rebind
     * is what updates the enabled state and alpha of the inbox more buttons.
     */
    var busy: Boolean by Delegates.observable(false) { _, previousValue, newValue ->
        if (previousValue != newValue) {
            notifyDataSetChanged()
        }
    }
    /**
     * Read at click time through onMoreClicked, so replacing it also affects rows already bound.
     */
    var moreClickListener: ((Message2, View) -> Unit) = ::ignoreMoreClick

    /**
     * Setting a new predicate refilters filteredItems into items. setItems takes its own filter
     * argument and does not change this property, so after setItems the shown rows follow that
     * argument until this property is set again.
     */
    var messageKindFilter: (AppMessageKind) -> Boolean by Delegates.observable(::acceptAllKinds) { _, _, value ->
        JobManager.runMain {
            items.clear()
            items.addAll(filteredItems.filter { value(AppMessageKind.fromMessageKind(it.kind)) })
            // An exception from the notify call is swallowed, and items keeps its new contents
            // even if the refresh fails.
            try {
                notifyDataSetChanged()
            } catch (e: Exception) {
                // Ignored.
            }
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Message2 {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    /**
     * Returns null when the parent's context is not an Activity. The back arrow and the image
     * loader are prepared here because both need a context.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val context = parent.getContext()
        val activity = context as? Activity ?: return null
        val message = getItem(position)
        backArrowDrawable = backArrowDrawable ?: loadBackArrow(activity)
        imageLoader = getImageLoader(activity)

        // Any mode other than INBOX or OUTBOX, including the initial NONE, yields an empty plain
        // View.
        val view = when (listMode) {
            MessagesListMode.INBOX -> getInboxView(
                message = message,
                convertView = convertView,
                activity = activity
            )

            MessagesListMode.OUTBOX -> getOutboxView(
                message = message,
                convertView = convertView,
                activity = activity
            )

            else -> View(parent.context)
        }

        // The row builders compare this tag on a recycled convertView and inflate a fresh layout
        // when it differs; without it an outbox row could be reused for an inbox message and lack
        // the expected child views.
        view.setTag(R.string.messageTypeInternal, listMode)

        return view
    }

    private fun bindComposedTime(messageTime: Long, composedTimeTextView: TextView) {
        val composedTimeContext = composedTimeTextView.context
        // Whole days elapsed, by integer division by the milliseconds in a day: 23 hours gives 0,
        // and 30 hours gives 1.
        val oldestMessageCutOff = TimeUtil.elapsedSince(messageTime) / (1000L * 60L * 60L * 24L)
        // A timestamp below 364 days' worth of milliseconds, such as 0, shows "---" in faint black
        // instead of a relative time.
        if (messageTime < 1000L * 60L * 60L * 24L * 364L) {
            composedTimeTextView.text = "---"
            composedTimeTextView.setTextColor(Color.argb(40, 0, 0, 0))
        } else if (oldestMessageCutOff < 1) {
            composedTimeTextView.text =
                TimeFormatter.formatTimeAgo(context = composedTimeContext, timeStampMillis = messageTime)
            composedTimeTextView.setTextColor(
                ContextCompat.getColor(
                    composedTimeContext,
                    R.color.brownish_grey
                )
            )
        } else {
            composedTimeTextView.text =
                TimeFormatter.formatTimeAgo(context = composedTimeContext, timeStampMillis = messageTime)
            composedTimeTextView.setTextColor(
                ContextCompat.getColor(
                    composedTimeContext,
                    R.color.greyish
                )
            )
        }
    }

    /**
     * Returns the existing loader when there is one, so it is built only once per adapter.
     */
    private fun getImageLoader(context: Context): ImageLoader = imageLoader ?: ImageLoader(
        context,
        512000
    )

    private fun ignoreMoreClick(message: Message2, view: View) {
        // do nothing
    }

    private fun loadBackArrow(context: Context): Drawable? {
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_dual_back_arrow)
        val dimen = DpConverter.dpToPx(context, 16)
        // setCompoundDrawablesRelative draws a drawable at its own bounds, so they must be set
        // before the arrow is attached to a TextView.
        drawable?.setBounds(0, 0, dimen, dimen)

        return drawable
    }

    private fun acceptAllKinds(messageKind: AppMessageKind) = true

    private fun getInboxView(
        message: Message2,
        convertView: View?,
        activity: Activity
    ): View {

        // A recycled view is reused only if getView tagged it as an inbox row; otherwise the inbox
        // layout is inflated again.
        val view = if (convertView == null ||
            convertView.getTag(R.string.messageTypeInternal) != MessagesListMode.INBOX
        ) {
            View.inflate(activity, R.layout.messages_incoming_list_line, null)
        } else {
            convertView
        }

        val receivedText = view.findViewById<TextView>(R.id.messageListIncomingText)
        // The header goes through ifNullOrEmpty with the no-subject string.
        receivedText.text = message.header.ifNullOrEmpty(activity.resolve(R.string.noSubjectMessageTitle))

        val moreButton = view.findViewById<ImageView>(R.id.messageLineMoreButton)
        // While busy the more button is disabled and drawn at 30% alpha.
        moreButton.isEnabled = !busy
        moreButton.alpha = if (busy) 0.3f else 1.0f
        // Each bind replaces the listener, so a recycled row reports its current message.
        moreButton.setOnClickListener { onMoreClicked(message, it) }

        val response = message.findResponse(ConfigurationStore.instance.userId)
        // A response without a status counts as NONE.
        val messageStatus = response.status ?: MessageState.NONE
        // The subject is bold while the current user's status is still before a reply, and normal
        // afterwards.
        receivedText.setTypeface(null, if (messageStatus.isBeforeUserReply) Typeface.BOLD else Typeface.NORMAL)

        val composedTime = view.findViewById<TextView>(R.id.messageListIncomingComposedTime)
        val messageTime = message.messageTimeMs
        bindComposedTime(messageTime, composedTime)

        val expirationText = view.findViewById<TextView>(R.id.messageListIncomingExpirationText)

        val expiration: String
        val expirationColor: Int

        // For a reply, the row shows the back arrow and the reply time as day/month hour:minute in
        // the default locale. Otherwise it shows how long until the message's validity ends.
        if (messageStatus == MessageState.USER_REPLIED) {
            val creationTime = response.statusTimeMs
            expirationText.setCompoundDrawablesRelative(backArrowDrawable, null, null, null)
            expiration =
                SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(creationTime))
            expirationColor = ContextCompat.getColor(activity, R.color.brownish_grey)
        } else {
            // The arrow is cleared because a recycled row may still carry it from a replied
            // message.
            expirationText.setCompoundDrawablesRelative(null, null, null, null)
            val expirationTime = message.validityTimeMs
            val dueInSec = TimeUtil.remainingSecondsUntil(expirationTime)
            // Due in one day or more is teal, less is light red: 90000 seconds gives teal, while
            // 3600 or -5 gives light red.
            val isDueInMoreThan1Day =
                1000L * dueInSec >= 1000L * 60L * 60L * 24L
            val expirationTextColor =
                if (isDueInMoreThan1Day) R.color.tealish else R.color.light_red
            expirationColor = ContextCompat.getColor(activity, expirationTextColor)
            // A negative remaining time shows the expired string. Otherwise the due text is
            // wrapped in the due format, and formatDue also receives the expired string.
            expiration = if (dueInSec < 0) {
                activity.resolve(R.string.message_expired)
            } else {
                activity.resolve(
                    R.string.dueInFormat,
                    TimeFormatter.formatDue(activity, dueInSec, activity.resolve(R.string.message_expired))
                )
            }
        }

        expirationText.text = expiration
        expirationText.setTextColor(expirationColor)

        // The urgent mark shows for any nonzero priority, and the attachment mark shows when there
        // is at least one attachment.
        view.findViewById<View>(R.id.messageListIncomingIndicatorsUrgent).visibility =
                if (message.priority == 0) View.GONE else View.VISIBLE

        view.findViewById<View>(R.id.messageListIncomingIndicatorsAttach).visibility =
                if (message.attachments.size > 0) View.VISIBLE else View.GONE

        val pinIndicator = view.findViewById<View>(R.id.messageListPinIndicator)
        val recipientStatus = message.findByUserId()
        // A null result from findByUserId hides the pin, just as an unpinned result does.
        pinIndicator.visibility = if (recipientStatus?.pinned == true) View.VISIBLE else View.GONE

        val avatarImageUri = message.creatorPictureUrl
        val avatar = view.findViewById<ImageView>(R.id.messageListIncomingAvatar)
        // The cached placeholder is set first, so a recycled row never keeps another message's
        // photo while its own loads.
        avatar.setImageBitmap(getCachedBitmap(activity, R.drawable.ic_message_contact_person))
        // The tag is cleared before an optional new URL is set, so a late load for this view's
        // previous message fails the tag check.
        avatar.tag = null

        if (!avatarImageUri.isNullOrBlank()) {
            avatar.tag = avatarImageUri
            // The load completes later. onAvatarLoaded applies the bitmap only if the view's tag
            // still equals the loaded URI.
            imageLoader?.load(
                uriSpec = avatarImageUri,
                onDone = { uri, bitmap ->
                    onAvatarLoaded(
                        view = avatar,
                        uri = uri,
                        bitmap = bitmap
                    )
                }
            )
        }

        return view
    }

    private fun onMoreClicked(item: Message2, anchor: View) {
        moreClickListener.invoke(item, anchor)
    }

    private fun onAvatarLoaded(
        view: ImageView,
        uri: String,
        bitmap: Bitmap?
    ) {
        // A null bitmap or a tag that no longer matches leaves the placeholder in place.
        if (bitmap != null && isAvatarTagMatching(view, uri)) {
            applyAvatar(avatar = view, avatarBitmap = bitmap)
        }
    }

    /**
     * Any throwable during the comparison counts as no match.
     */
    private fun isAvatarTagMatching(view: ImageView, uri: String) =
        try {
            view.tag == uri
        } catch (e: Throwable) {
            false
        }

    private fun getOutboxView(
        message: Message2,
        convertView: View?,
        activity: Activity
    ): View {
        val resources = activity.resources

        // Same reuse rule as the inbox, keyed on the OUTBOX tag.
        val view = if (convertView == null ||
            convertView.getTag(R.string.messageTypeInternal) != MessagesListMode.OUTBOX
        ) {
            View.inflate(activity, R.layout.messages_outgoing_list_line, null)

        } else {
            convertView
        }

        val sentText = view.findViewById<View>(R.id.messageListOutgoingText) as TextView
        sentText.text = message.header.ifNullOrEmpty(activity.resolve(R.string.noSubjectMessageTitle))

        // The subject is bold while countUnansweredResponses reports at least one.
        val unreadRecipients = MessagesModel.countUnansweredResponses(message.responses)
        sentText.setTypeface(null, if (unreadRecipients > 0) Typeface.BOLD else Typeface.NORMAL)

        val messageTime = message.messageTimeMs
        val sentTime = view.findViewById<View>(R.id.messageListOutgoingSentTime) as TextView
        bindComposedTime(messageTime, sentTime)

        val readCount = view.findViewById<TextView>(R.id.messageListOutgoingReadCount)
        // Formatted with the unanswered count and recipientsCount. The back arrow is shown only
        // when that count is above zero.
        val readCountText = activity.resolve(
            R.string.messages_read_of_recipients_format,
            MessagesModel.countUnansweredResponses(message.responses),
            message.recipientsCount
        )
        readCount.text = readCountText
        readCount.setCompoundDrawablesRelative(
            if (unreadRecipients > 0) backArrowDrawable else null,
            null,
            null,
            null
        )

        val contactAvatar: ImageView =
            view.findViewById<View>(R.id.messageListOutgoingAvatar) as ImageView
        // A missing kind is treated as NONE and falls through to the plain circle.
        val messageKind = message.kind ?: MessageKind.NONE

        // The open-ended check comes first, so that kind gets the question mark even if its
        // isMessage is true.
        val avatarBitmap =
            if (messageKind == MessageKind.OPEN_ENDED_QUESTION) {
                getCachedBitmap(activity, R.drawable.ic_message_question_mark)
            } else if (messageKind.isMessage) {
                getCachedBitmap(activity, R.drawable.ic_message_megaphone)
            } else if (messageKind == MessageKind.MULTIPLE_CHOICE_QUESTION) {
                getCachedBitmap(activity, R.drawable.ic_message_multiple_choice)
            } else {
                // The plain circle is built once at the avatar diameter and stored under key 0.
                bitmapCache.get(0) ?: BitmapHelper.instance.createCircle(
                    resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
                    resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
                    ContextCompat.getColor(activity, R.color.white_four)
                ).also {
                    bitmapCache.put(0, it)
                }
            }

        contactAvatar.setImageBitmap(avatarBitmap)

        view.findViewById<View>(R.id.messageListOutgoingIndicatorsUrgent).visibility =
                if (message.priority == 0) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.messageListOutgoingIndicatorsAttach).visibility =
                if (message.attachments.size > 0) View.VISIBLE else View.GONE

        return view
    }

    /**
     * Draws the loaded bitmap as a circle on a white_four background at the avatar diameter, with
     * the x and y paddings taken from dimensions.
     */
    private fun applyAvatar(avatar: ImageView, avatarBitmap: Bitmap) {
        BitmapHelper.instance.setCircularImage(
            dst = avatar,
            src = avatarBitmap,
            backgroundColor = ContextCompat.getColor(avatar.context, R.color.white_four),
            diameter = avatar.resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
            xPadding = avatar.resources.getDimension(R.dimen.messageContactAvatarXPadding).toInt(),
            yPadding = avatar.resources.getDimension(R.dimen.messageContactAvatarYPadding).toInt()
        )
    }

    private fun getCachedBitmap(context: Context, @DrawableRes resource: Int): Bitmap {
        // Builds and stores the bitmap on a miss, with 4dp of extra padding. The non-null cast
        // below relies on that put.
        bitmapCache.get(resource) ?: bitmapCache.put(
            resource,
            createAvatarBitmap(
                context = context,
                resourceId = resource,
                extraPadding = DpConverter.dpToPx(context, 4)
            )
        )

        return bitmapCache.get(resource) as Bitmap
    }

    private fun createAvatarBitmap(context: Context, @DrawableRes resourceId: Int, extraPadding: Int): Bitmap {
        val originalBitmap = BitmapHelper.instance.drawableToBitmap(context, resourceId)
        // Centres a non-square icon by padding its short side: a 40×30 bitmap has a delta of 10
        // and an offset of 5, which is added to the y padding.
        val originalDelta = max(originalBitmap.width, originalBitmap.height) - min(originalBitmap.width, originalBitmap.height)
        val offset = originalDelta / 2
        val offsetPoint =
            if (originalBitmap.width > originalBitmap.height) Point(0, offset) else Point(offset, 0)

        val bitmap = BitmapHelper.instance.createCircularImage(
            bitmap = originalBitmap,
            backgroundColor = ContextCompat.getColor(context, R.color.white_four),
            diameter = context.resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(),
            xPadding = context.resources.getDimension(R.dimen.messageListAvatarPadding).toInt() + offsetPoint.x + extraPadding,
            yPadding = context.resources.getDimension(R.dimen.messageListAvatarPadding).toInt() + offsetPoint.y + extraPadding
        )

        return bitmap
    }

    /**
     * Replaces filteredItems with every given message, then fills items with those passing the
     * given filter. A null filter yields no rows, because the null-safe call compares null with
     * true.
     */
    private fun applyFilteredItems(
        items: Collection<Message2>,
        listMode: MessagesListMode,
        messageKindFilter: ((AppMessageKind) -> Boolean)?
    ) {
        this.filteredItems.clear()
        this.filteredItems.addAll(items)
        this.items.clear()

        this.items.addAll(
            filteredItems.filter {
                messageKindFilter?.invoke(AppMessageKind.fromMessageKind(it.kind)) == true
            }
        )

        // The cache is emptied on a mode change, before the new mode is stored.
        if (this.listMode != listMode) {
            bitmapCache.clear()
        }

        this.listMode = listMode
        notifyDataSetChanged()
    }

    fun setItems(
        itemData: Collection<Message2>?,
        listType: MessagesListMode,
        messageKindFilter: ((AppMessageKind) -> Boolean)?
    ) {
        // A null collection is ignored, and the current rows and mode stay as they are.
        if (itemData == null) {
            return
        }

        // The copy, filtering and notify all happen inside runMain, the same route the
        // messageKindFilter setter uses.
        JobManager.runMain {
            applyFilteredItems(
                items = itemData,
                listMode = listType,
                messageKindFilter = messageKindFilter
            )
        }
    }
}
