/*
 * Shows one message and, for received messages, the controls to answer it. It renders the header,
 * HTML body, composer avatar, attachment carousel and expiry text, plus the reply inputs the
 * message kind asks for: radio choices, free text, a photo or location sharing. For sent (OUTBOX)
 * messages it wraps the same view in a two-tab switcher whose first tab counts responses by state.
 * Callers chain setMessage, setMode and setModel before the view exists, because onCreateView
 * reads them. onCreateView runs setupView once per view. After that, sendingState changes from the
 * resume timer or the send button drive refreshViews. The send click validates the answer on the
 * main thread and hands it to SendReplyTask on the IO dispatcher. onDestroyView releases the
 * loaders, deletes cached attachment files and resets setupDone so a new view is built from
 * scratch.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import messaging.findByUserId
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import app.message.thumbnails.MessageAttachmentPagerAdapter
import app.bitmap.BitmapHelper
import bitmap.isValid
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.Message2
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageKind
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessageState
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types.MessagesListMode
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.camera_subapp.CameraFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.exceptions.CaughtException
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import image.loader.ImageLoader
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util2.StringResolver
import app.location3.LocationRequest2
import app.lock.PatternLockManager
import app.net.ApiResponse
import app.net.FileDownloader
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import util.orFallback
import timers.CancellableTimer
import app.time2.TimeFormatter
import app.time2.TimeUtil
import views.childViews
import views.toVisibility

/**
 * Displays a message
 */
class MessageReaderFragment : CustomArgsFragment(), KoinComponent {

    companion object {
        /**
         * Returns the Choice stored as the tag of the checked radio button. validateReply and the
         * send click both use it to read the selected answer.
         */
        private fun findCheckedChoice(group: RadioGroup?): Message2.Choice? {
            // A null group yields null, which validateReply treats as an unanswered
            // multiple-choice question.
            if (group == null || group.childCount < 0) {
                return null
            } else if (group.childCount == 0) {
                // A group with no children yields an empty Choice rather than null, so a
                // multiple-choice message without choices passes validation.
                return Message2.Choice()
            } else {
                // When nothing is checked, checkedRadioButtonId matches no child and the loop
                // falls through to null. A tag that is not a Choice makes the cast throw, and that
                // also ends in null.
                try {
                    val checkedId = group.checkedRadioButtonId
                    val childCount = group.childCount
                    for (i in 0 until childCount) {
                        val child = group.getChildAt(i)
                        if (child.id == checkedId) {
                            return child.tag as Message2.Choice
                        }
                    }
                } catch (ex: Exception) {
                }

                return null
            }
        }
    }

    //region Fields
    /**
     * If the view has been created
     */
    private var viewCreated = false

    /**
     * Interface to get/use the messages
     */
    internal var messagesModel: MessagesModel? = null

    /**
     * The current Message
     */
    private var message: Message2? = null

    /**
     * Loads the composer's avatar bitmap
     */
    private var attachmentCache: ImageLoader? = null

    /**
     * Attachments that should be displayed in the message
     */
    private var attachmentAdapter: MessageAttachmentPagerAdapter? = null

    /**
     * Set by setupView when it builds the view and cleared in onDestroyView. It stops a second
     * setup of the same view and keeps refreshViews from running before setup.
     */
    private var setupDone = false
    /**
     * Created lazily by setupChoices and attached to messageReaderContent. It is null until then
     * and again after onDestroyView, so a recreated view gets a fresh group.
     */
    private var choiceGroup: RadioGroup? = null
    /**
     * Looked up on the first setupTextReply call. refreshViews re-runs the text setup only when
     * this is non-null, that is, only for views that already built it.
     */
    private var replyEditText: EditText? = null
    /**
     * Taken from the "ReadOnly" argument in onCreateView before setupView runs. When true,
     * canReply is false everywhere and the send button is disabled.
     */
    private var readOnly = false
    /**
     * Set through setMode before the view is created. OUTBOX builds the report/message tabs, skips
     * marking the message read and locks the reply field.
     */
    private var listMode: MessagesListMode? = null
    /**
     * updateAttachmentViews runs on every refresh. This flag keeps the reply photo download to one
     * Picasso load per fragment instance.
     */
    private var photoRequested = false

    /**
     * Temporary attachment files, deleted when the view is destroyed
     */
    private val tempFiles = ArrayList<File>()

    /**
     * Timer for refreshing messages
     */
    private val refreshTimer by lazy { this.createRefreshTimer() }

    /**
     * Bound and filled only in onCreateView's OUTBOX branch. For other modes it holds no switcher
     * and no buttons.
     */
    private val tabs = TabSwitcher()

    /**
     * Checked on resume before marking the message as read
     */
    private val pendingHelper by lazy { this.createHelper() }
    /**
     * Set to false on resume and to true by the refresh timer and the send click. LiveData
     * dispatches every set, even a repeated value, so each one triggers refreshViews and
     * updateAttachmentViews through onCreateView's observer.
     */
    private val sendingState = MutableLiveData<Boolean>()
    /**
     * Fed by onKeyboardChange. The observer installed in updateAttachmentViews uses it to hide the
     * location/photo block while the keyboard is up.
     */
    private val keyboardState = MutableLiveData<Boolean>()
    /**
     * True while Picasso loads the reply photo into the attach button. It drives the
     * messageReaderPhotoLoading spinner, and a null value counts as hidden.
     */
    private val photoLoadingState = MutableLiveData<Boolean>()

    /**
     * Tracks notifications so we can mark them cancelled when opened
     */
    private val notificationsWrapper: NotificationsWrapper by inject()
    //endregion

    //region Methods
    /**
     * Creates the timer to refresh the message
     */
    private fun createRefreshTimer() = CancellableTimer("Message refesh timer")
    /**
     * Lock manager consulted in onResume. The message is marked read only when the manager reports
     * the app as not locked.
     */
    private fun createHelper() = PatternLockManager.getInstance()

    /**
     * Returns the URL of the user's reply photo, if any
     * @param m The message
     * @return The photo URL
     */
    private fun getAttachmentKey(m: Message2): String? {
        // A photo URL on the message itself takes precedence. Otherwise the current user's
        // response photo is used, and the result is null when neither exists.
        return m.userPhotoUrl ?: findUserResponse(m)?.userPhotoUrl
    }

    /**
     * Finds the user-level response, or null if none
     */
    private fun findUserResponse(message: Message2): Message2.Response2? {
        // Matches responses on the mobileUserId from ConfigurationStore. The result is null when
        // responses is empty or no entry matches.
        val mobileUserId = ConfigurationStore.getInstance().userId
        return message.responses.firstOrNull { it.mobileUserId == mobileUserId }
    }

    /**
     * If the user can reply to the message
     * @return True if the message is still awaiting a reply and hasn't expired
     */
    private fun canReply(): Boolean {
        // All three conditions must hold. The view is not read-only; the user's response status is
        // still before a reply, which counts as false when the message, response or status is
        // missing; and time remains before validityTimeMs, where a null validity is passed as 0L.
        return !readOnly &&
                this.message?.findByUserId()?.status?.isBeforeUserReply ?: false &&
                TimeUtil.remainingUntil(this.message?.validityTimeMs ?: 0L) > 0
    }

    /**
     * Starts a viewer for uri with type mime. It returns null on success or once the no-app dialog
     * is shown. It returns the exception when the start failed although some activity matches the
     * intent. Without an activity it returns a CaughtException.
     */
    private fun launchAppForMime(uri: Uri, mime: String): Exception? {
        val ctx = this.activity
                ?: return CaughtException("MessageReaderActivity is null, can't launchAppForMime")
        val intent = Intent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        return try {
            startActivity(intent)
            null
        } catch (ex: Exception) {
            // An install prompt that opens a store search is offered only when no installed
            // activity can handle the intent. Any other start failure goes back to the caller.
            if (ctx.packageManager.queryIntentActivities(intent, 0).size <= 0) {
                AlertDialog.Builder(ctx)
                        .setTitle(R.string.error)
                        .setMessage(R.string.noAppToOpenThisFile)
                        .setPositiveButton(R.string.install) { _, _ ->
                            this@MessageReaderFragment.openMarketSearch(mime)
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                        }
                        .show()
                null
            } else {
                ex
            }
        }
    }

    private fun openMarketSearch(mime: String) {
        val uri = Uri.parse("market://search")
                .buildUpon()
                .appendQueryParameter("q", mime)
                .build()
        try {
            this.startActivity(Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(uri))
        } catch (ex: Exception) {
            Toast.makeText(this.activity, R.string.noAppToOpenThisFile, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Attempts to open the specified attachment
     * @param attachment The attachment to open
     */
    internal fun openAttachment(attachment: Message2.Attachment) {
        // Opens a cached copy of the attachment when one exists; otherwise it downloads the file
        // first. It returns silently without an activity or a file name.
        val ctx = this.activity ?: return
        val filename = attachment.fileName ?: return
        // The whole name must match, so \w+ must reach the end and the greedy .* picks the last
        // dot. For example "report.final.PDF" gives "PDF", lowercased to "pdf" for the MIME
        // lookup. A name without a dot, or ending in a non-word character, gives "".
        val extPattern = Pattern.compile(".*\\.(\\w+)")
        val matches = extPattern.matcher(filename)
        val ext = (if (matches.matches()) matches.group(1) else null) ?: ""
        val mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase(Locale.getDefault()))
        // FileProvider authority built as the package name plus ".attachprovider". getUriForFile
        // only succeeds if a provider with this authority is declared for the app and covers the
        // attach folder.
        val authority =
                ctx.applicationContext?.packageName + ".attachprovider"
        val outBase = File(ctx.cacheDir, "attach")
        outBase.mkdirs()
        val outFile = File(outBase, filename)
        // The canonical path of the target must lie inside cache/attach. A name such as "../x"
        // resolves outside it, and the method returns without downloading or opening anything.
        if (!outFile.canonicalPath.startsWith(outBase.canonicalPath + File.separator)) {
            return
        }
        // The file is registered before any download, so onDestroyView deletes it whether or not
        // the open succeeds.
        tempFiles.add(outFile)
        // A file already in the cache is reused without fetching it again. The file name is the
        // only cache key.
        if (outFile.exists()) {
            val showIntent: Intent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(
                            FileProvider.getUriForFile(ctx, authority, outFile),
                            mimeType
                    )
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this.startActivity(showIntent)
        } else {
            val url = attachment.fileUrl ?: return
            // The spinner shows before the download. It is hidden only if the fragment is still
            // added once the download returns.
            busy(true)
            launchOnMain {

                // FileDownloader runs through JMCoroutines.withBlocking and reports success as a
                // boolean.
                val ok = JMCoroutines.withBlocking { FileDownloader().download(url, outFile) }

                // The fragment may be removed during the download. Stopping here avoids touching
                // the spinner or starting an activity from a detached fragment.
                if (!this@MessageReaderFragment.isAdded) {
                    return@launchOnMain
                }

                busy(false)
                // On success the local file is shared through FileProvider with a read grant. On
                // failure the original fileUrl is given to a viewer directly, with no grant.
                val showIntent: Intent = if (ok) Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(
                                FileProvider.getUriForFile(ctx, authority, outFile),
                                mimeType
                        )
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                else Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(attachment.fileUrl), mimeType)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    this@MessageReaderFragment.startActivity(showIntent)
                } catch (ex: ActivityNotFoundException) {
                    // Shown when no installed app can view the file or URL.
                    Toast.makeText(ctx, R.string.noAppToOpenThisFile, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * If applicable, tells the backend that the message has been read
     */
    private fun markMessageRead() {
        // Returns early for outbox messages and when the model does not see MESSAGE_READ as a
        // state upgrade. A missing model also gives a non-true result and returns here.
        val ctx = this.activity ?: return
        val message = this.message ?: return
        if (this.listMode == MessagesListMode.OUTBOX || this.messagesModel?.isStateUpgrade(
                message,
                MessageState.MESSAGE_READ,
                false
        ) != true
        ) {
            return
        }
        // A failed response is rethrown and then swallowed by the catch, so the notification is
        // cancelled only after a successful acknowledgement.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // A null model yields an ApiResponse carrying a NullPointerException, which
                // follows the same failure path.
                val response = this@MessageReaderFragment.messagesModel?.acknowledgeMessage(
                        ctx, message, MessageState.MESSAGE_READ, null
                ) ?: ApiResponse(NullPointerException("No model"))
                if (response.exception != null) {
                    throw CaughtException(response.exception!!)
                }
                notificationsWrapper.cancelMessage(message.id)
            } catch (ex: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Sets the visibility of the loading view
     * @param master The master view
     * @param visible If the view should be visible
     */
    private fun setPhotoLoadingVisibility(master: View, visible: Boolean?) {
        // A null state, as LiveData can deliver, is treated as hidden.
        master.findViewById<ProgressBar>(R.id.messageReaderPhotoLoading).visibility =
                visible?.toVisibility() ?: View.GONE
    }

    /**
     * Opens an attachment without fear of crashing
     * @param attach
     */
    private fun openAttachmentSafely(attach: Message2.Attachment) {
        // Used as the carousel's item click handler. Exceptions from openAttachment, such as a
        // failed FileProvider lookup, stop here instead of propagating from the click.
        try {
            this.openAttachment(attach)
        } catch (ex: Exception) {
            // Ignore
        }
    }

    /**
     * If we should show location or not
     * @return If location is required
     */
    private fun shouldShowLocation(): Boolean {
        // True only after onCreateView has started, while a reply is still possible, and for a
        // LOCATION_CHECK message or one with requestLocation set.
        return (this.viewCreated
                && canReply()
                && !this.readOnly
                && (this.message?.kind == MessageKind.LOCATION_CHECK
                || this.message?.requestLocation == true))
    }



    /**
     * Builder-style setters that return this for chaining. They must run before the view is
     * created, because onCreateView and setupView read the message and mode once.
     */
    fun setMessage(message: Message2): MessageReaderFragment {
        this.message = message
        return this
    }

    fun setMode(mode: MessagesListMode): MessageReaderFragment {
        this.listMode = mode
        return this
    }

    /**
     * Sets the model to view the sent messages through
     * @param model
     */
    fun setModel(model: MessagesModel): MessageReaderFragment {
        // Without a model, marking read, the state-upgrade check and photo upload all quietly do
        // nothing or report failure.
        this.messagesModel = model
        return this
    }

    /**
     * Sets the contents of the Message Count indicators with the message stats
     * @param master The master view
     * @param message The message
     */
    private fun bindMessageCounts(master: View, message: Message2?) {
        // Fills the report tab's four counters from the message responses. Views missing from the
        // layout are skipped by the safe calls below.
        val pendingCount =
                master.findViewById<TextView>(R.id.messageSentPendingCount)
        val receivedCount =
                master.findViewById<TextView>(R.id.messageSentReceivedCount)
        val openedCount =
                master.findViewById<TextView>(R.id.messageSentOpenedCount)
        val respondedCount =
                master.findViewById<TextView>(R.id.messageSentAnsweredCount)
        // Holds one bucket per MessageState ordinal. Each response adds one to its status bucket,
        // and a null status counts as NONE. For example, statuses SENT, READ, READ and null give
        // pending 1, opened 2 and an unshown NONE bucket of 1.
        val stats = IntArray(MessageState.values().size)
        stats.fill(0)
        message?.responses?.forEach { stats[(it.status ?: MessageState.NONE).ordinal]++ }
        // Only the SENT, RECEIVED, READ and USER_REPLIED buckets are displayed. Other states are
        // counted but have no label.
        pendingCount?.text =
                stats[MessageState.MESSAGE_SENT.ordinal].toString()
        receivedCount?.text =
                stats[MessageState.MESSAGE_RECEIVED.ordinal].toString()
        openedCount?.text =
                stats[MessageState.MESSAGE_READ.ordinal].toString()
        respondedCount?.text =
                stats[MessageState.USER_REPLIED.ordinal].toString()
    }

    /**
     * Updates the expiration text of the message
     * @param master The master view
     */
    private fun updateExpirationText(master: View) {
        val ctx = master.context
        val expiration =
                master.findViewById<TextView>(R.id.messageReaderExpirationText)
        // Milliseconds left until validityTimeMs. A missing message passes 0L.
        val validFor = TimeUtil.remainingUntil(message?.validityTimeMs ?: 0L)
        // The local message holds the label text here, not the Message2 field. With 1 ms up to one
        // day (86,400,000 ms) left, it shows "response required in X" from the remaining seconds;
        // 90 minutes left passes 5400. Zero or less shows the expired text. More than a day gives
        // "", which hides the label.
        val message = if (validFor >= 1 && validFor <= 1000L * 60 * 60 * 24) {
            StringResolver.fromFragment(
                    this,
                    R.string.responseRequiredInX,
                    TimeFormatter.formatDue(
                            ctx, validFor / 1000,
                            StringResolver.fromContext(ctx, R.string.message_expired)
                    )
            )
        } else if (validFor <= 0) {
            StringResolver.fromFragment(this, R.string.message_expired)
        } else {
            ""
        }
        expiration.text = message
        expiration.visibility = if (message.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Displays the photo reply and location views
     * @param master The master view
     */
    private fun updateAttachmentViews(master: View) {
        // Sets visibility and enabled state of the photo and location reply widgets. It runs at
        // setup and again on every sendingState change.
        val needsPhoto = message?.requestPhoto ?: false
        val showLocation = shouldShowLocation()
        val attachButton =
                master.findViewById<ImageView>(R.id.messageReaderPhotoAttach)
        // When a non-blank reply photo URL exists, it is loaded into the attach button once. The
        // padding is cleared first so the image fills the button.
        this.message?.let { getAttachmentKey(it) }
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    if (!photoRequested) {
                        photoRequested = true
                        clearPadding(attachButton)
                        photoLoadingState.value = true
                        // Both callbacks end the loading state, so the spinner clears whether the
                        // image loads or fails.
                        Picasso.get().load(it).into(attachButton, object : Callback {
                            override fun onSuccess() {
                                photoLoadingState.value = false
                            }

                            override fun onError(e: Exception) {
                                photoLoadingState.value = false
                            }
                        })
                    }
                }
        // The attach button shows whenever a photo is requested but only responds while a reply is
        // possible. Its caption shows only when both are true.
        attachButton.visibility = needsPhoto.toVisibility()
        attachButton.isEnabled = canReply()
        val explainLabel =
                master.findViewById<TextView>(R.id.messageReaderLocationExplanationText)
        // The location explanation appears only when location is shown and no photo is requested.
        explainLabel.visibility = (showLocation && !needsPhoto).toVisibility()
        val photoNameLabel =
                master.findViewById<TextView>(R.id.messageReaderAddPhotoCaption)
        photoNameLabel.visibility = (needsPhoto && canReply()).toVisibility()
        val locationCheck = master.findViewById<CheckBox>(R.id.messageReaderLocationShareCheckbox)
        locationCheck.visibility = showLocation.toVisibility()

        // Old observers are removed first, so repeated calls leave one keyboard observer. It
        // captures this call's needsPhoto and showLocation values.
        keyboardState.removeObservers(this)
        keyboardState.observe(this) {
            updateLocationBlock(master, needsPhoto, showLocation, it)
        }
        // If the permission profile forbids refusing location, the share box is forced checked and
        // disabled. Otherwise it stays enabled with its current state.
        val canRefuseLocation = PermissionProfileResolver().isAllowedToRefuseLocationOnMessages()
        if (!canRefuseLocation) {
            locationCheck.isChecked = true
        }
        locationCheck.isEnabled = canRefuseLocation
    }

    private fun updateLocationBlock(
            master: View,
            needsPhoto: Boolean,
            showLocation: Boolean,
            hasKeyboard: Boolean?
    ) {
        // Visible only when the keyboard is known to be down, and null counts as not down. There
        // must also be a photo or location prompt to show.
        master.findViewById<ConstraintLayout>(R.id.messageReaderLocationAndPhotoReplyBlock).visibility =
                ((hasKeyboard == false)
                        && (needsPhoto || showLocation)).toVisibility()
    }

    private fun styleRadioButton(ctx: Context, btn: AppCompatRadioButton) {
        // Answerable messages leave the button untouched. For others the button stays in its
        // checked state but ignores clicks and swallows touches, and its text is greyed.
        if (!canReply()) {
            btn.isClickable = false
            btn.setOnTouchListener { view: View, motionEvent: MotionEvent ->
                this.consumeTouch(view, motionEvent)
            }
            btn.setTextColor(
                    ContextCompat.getColor(ctx, R.color.brownish_grey)
            )
        }
    }

    /**
     * Swallows every touch so the choice can't be changed
     */
    private fun consumeTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * Configures the UI for prompting the user to enter a message reply
     * @param master The master view
     */
    private fun setupTextReply(master: View?) {
        // Sets up the free-text answer field. It returns early without an activity or a view.
        val ctx = this.activity ?: return
        if (master == null) {
            return
        }

        // The first call looks up the field and sets its starting visibility. Later calls from
        // refreshViews reuse it and only re-run the state checks below.
        if (replyEditText == null) {
            replyEditText = master.findViewById(R.id.messageReaderEditText)

            if (this.listMode == MessagesListMode.INBOX) {
                replyEditText?.let {
                    // In the inbox the field starts visible only if it is empty and no reply is
                    // possible. The open-ended branch below then sets its final visibility.
                    it.visibility = ((it.text?.toString()?.isEmpty() ?: true) && !canReply()).toVisibility()
                }
            }
            if (this.listMode == MessagesListMode.OUTBOX) {
                replyEditText?.visibility = View.INVISIBLE
            }

        }
        // Outbox messages, and inbox messages that can no longer be answered, get a disabled,
        // greyed field.
        if (this.listMode == MessagesListMode.OUTBOX ||
                (this.listMode == MessagesListMode.INBOX && !this.canReply())
        ) {
            replyEditText?.isEnabled = false
            replyEditText?.setTextColor(ContextCompat.getColor(ctx, R.color.brownish_grey))
        }
        val message = this.message
        // Only open-ended questions keep the field. A saved answer from the user's response is
        // restored. The field stays visible when it has text or a reply is still allowed, and the
        // window then asks for the keyboard with resize.
        if ((message?.kind ?: null) === MessageKind.OPEN_ENDED_QUESTION) {
            val response = message?.findByUserId() ?: Message2.Response2()
            if (response.hasId() && response.answerText?.isNotBlank() == true) {
                replyEditText?.setText(response.answerText)
            }
            val hasPreviousAnswer = replyEditText?.text?.toString()?.let { it.count() > 0 } ?: false
            val showEditText: Boolean = hasPreviousAnswer || canReply()
            replyEditText?.visibility = if (showEditText) View.VISIBLE else View.GONE
            if (showEditText) {
                ctx.window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
            }
        } else {
            replyEditText?.visibility = View.GONE
        }
    }
    /**
     * Configures the UI for manually entering a message reply
     * @param master The master view
     */
    private fun setupChoices(master: View) {
        // Adds one radio button per multiple choice, tagged with its Choice so findCheckedChoice
        // can read it back.
        val ctx = master.context

        // The group is created and attached only once. setupView, guarded by setupDone, is the
        // only caller, so buttons are added once per view.
        if (choiceGroup == null) {
            choiceGroup = RadioGroup(ctx)
            master.findViewById<LinearLayout>(R.id.messageReaderContent).addView(choiceGroup)
        }
        val response = message?.findByUserId() ?: Message2.Response2()
        // The user's earlier answerId preselects its button. Without a response id the value is
        // -1, and the >= 0 test then checks nothing.
        val checkedValue = if (response.hasId()) response.answerId else -1L
        message?.multipleChoices?.forEach {
            val choiceButton = AppCompatRadioButton(ctx)
            choiceGroup?.addView(choiceButton)
            choiceButton.text = it.answerText
            choiceButton.tag = it
            // Locks and greys the button when the message can no longer be answered.
            styleRadioButton(ctx, choiceButton)

            val checkMe = (it.answerId.toLong() == checkedValue && checkedValue >= 0)
            if (checkMe) {
                choiceButton.isChecked = true
            }
        }
    }

    /**
     * Turns the activity indicator spinner on/off
     * @param busy If the view is busy
     */
    internal fun busy(busy: Boolean) {
        // Ignored when the view is gone or the fragment is not visible. This covers busy calls
        // arriving after a download or send finishes late.
        val master = this.view
        if (master == null || !this.isVisible) {
            return
        }
        val spinner = master.findViewById<ProgressBar>(R.id.messageReaderSpinner)
        spinner.isIndeterminate = busy
        spinner.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Sets up the Send button for the message reply
     * @param master The master view
     * @param showSend if the send button should be displayed, or the layout be empty
     */
    private fun setupSendButton(master: View?, showSend: Boolean) {
        // Sets the send button's caption, enabled state and click handler. It does nothing without
        // a view.
        if (master == null) {
            return
        }
        val sendButton = master.findViewById<View>(R.id.messageReaderSendButton)
        // Plain MESSAGE kinds use the platform OK string as the button caption.
        if (sendButton is TextView && this.message?.kind == MessageKind.MESSAGE) {
            sendButton.text = StringResolver.fromFragment(this, android.R.string.ok)
        }
        // Enabled state follows readOnly only, independent of showSend.
        sendButton.isEnabled = !readOnly
        val messageContainer = master.findViewById<ViewGroup>(R.id.messageReaderSendBlock)
        // With showSend, a click starts a reply. Otherwise every child of the send block is made
        // INVISIBLE, so the block keeps its space.
        if (showSend) {
            sendButton.setOnClickListener(OnSendClicked(master))
        } else {
            for (i in 0 until messageContainer.childCount) {
                messageContainer.getChildAt(i).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Configures the UI for reading the message
     * @param master The master view
     */
    private fun setupView(master: View?) {
        // Builds the whole reading view from message. It returns early without an activity.
        val activity = this.activity ?: return


        // Runs once per view: setupDone is set below and cleared only in onDestroyView.
        if (master == null || master.context == null || setupDone) {
            return
        }
        // canReply is computed once here. It decides whether the root view is disabled and whether
        // the send button gets a click handler.
        val hasSentMessage = canReply()
        if (!hasSentMessage) {
            master.isEnabled = false
        }
        setupDone = true

        // Loader for the composer avatar, created with 100 * 1024 = 102,400 as its size argument.
        // onDestroyView shuts it down.
        attachmentCache = ImageLoader(activity, 100 * 1024)

        val attachments =
                master.findViewById<ViewPager>(R.id.messageReaderAttachmentCarousel)
        val message = this.message
        // The carousel appears only when there are attachments. Taps open them through
        // openAttachmentSafely.
        if (message != null && !message.attachments.isNullOrEmpty()) {
            attachments.visibility = View.VISIBLE
            val attachmentAdapter = MessageAttachmentPagerAdapter()
            attachmentAdapter.attachMessage(master.context, message)
            attachmentAdapter.setOnItemClick { this.openAttachmentSafely(it) }
            this.attachmentAdapter = attachmentAdapter
            attachments.adapter = attachmentAdapter
        } else {
            attachments.visibility = View.GONE
        }


        val composerName =
                master.findViewById<TextView>(R.id.messageReaderComposerName)

        val context = master.context
        composerName.text =
                StringResolver.fromContext(context, R.string.fromXFormat, message?.creatorDisplayName ?: "")
        val timeAgo =
                master.findViewById<TextView>(R.id.messageReaderTimeComposed)
        timeAgo.text =
                TimeFormatter.formatTimeAgo(context, message?.messageTimeMs ?: -1L)

        updateExpirationText(master)

        // Set urgency indicator visibility
        val urgencyIndicator = master.findViewById<View>(R.id.messageReaderUrgencyIndicator)
        // Only priority 0 hides the urgency indicator. Any other value, including a null priority
        // or message, shows it.
        urgencyIndicator.visibility =
                if (message?.priority == 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

        // Set image
        val imgCache = attachmentCache
        // The avatar loads asynchronously. setComposerAvatar checks isAdded because the callback
        // can arrive after the fragment is removed.
        imgCache?.load(message?.creatorPictureUrl) { bmpUrl: String, bmp: Bitmap? ->
            setComposerAvatar(
                    this,
                    master,
                    bmpUrl,
                    bmp
            )
        }

        val summaryLabel =
                master.findViewById<TextView>(R.id.messageReaderMessageTitle)
        message?.header?.let { summaryLabel.text = it }
        val messageBody =
                master.findViewById<WebView>(R.id.messageReaderMessageBody)

        messageBody.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                lifecycleScope.launch(Dispatchers.Main) {
                    messageBody.evaluateJavascript("", null)
                }
            }

            override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
            ): Boolean {
                val urlReg = Regex("""\w+://.*""")
                val isScheme = url != null && urlReg.matches(url)
                if (isScheme) {
                    view?.context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } // else do nothing
                return isScheme
            }
        }
        // HTML is used when present, with the plain text or "" as fallback. Each # becomes %23
        // because loadData treats the content as a data URL, where a raw # would start a fragment
        // and cut the page short.
        messageBody.loadData(
                (message?.messageHtml.orFallback(message?.message ?: "")).replace("#", "%23"),
                "text/html; charset=utf-8",
                "UTF-8"
        )

        // Only the two question kinds get reply inputs; other kinds add none.
        when (message?.kind) {
            MessageKind.MULTIPLE_CHOICE_QUESTION -> this.setupChoices(master)
            MessageKind.OPEN_ENDED_QUESTION -> this.setupTextReply(master)
            else -> {
            }
        }

        // Each tap starts the camera flow in a main-thread coroutine, which suspends until the
        // camera closes.
        master.findViewById<ImageView>(R.id.messageReaderPhotoAttach).setOnClickListener { view ->
            launchOnMain {
                this@MessageReaderFragment.attachPhoto(master)
            }

        }

        updateAttachmentViews(master)

        // hasSentMessage is the canReply value taken at the start of setup. It decides whether the
        // send button gets a click handler.
        setupSendButton(master, hasSentMessage)
        // Location updates are requested only when the reply will ask for location, so a fix is
        // ready by send time.
        if (shouldShowLocation()) {
            LocationRequest2.create(context).requestUpdate()
        }
    }

    /**
     * Clears the padding of the specified view
     */
    private fun clearPadding(master: View) {
        master.setPadding(0, 0, 0, 0)
    }

    /**
     * Called to set the composer avatar
     * @param fragment The fragment
     * @param master The master view
     * @param bmpUrl The bitmap Url
     * @param bmp The bitmap, if it's not null
     */
    private fun setComposerAvatar(
            fragment: MessageReaderFragment,
            master: View,
            bmpUrl: String,
            bmp: Bitmap?
    ) {
        // Skips work once the fragment is detached, since resources would then be unavailable.
        if (!fragment.isAdded) {
            return
        }
        // A null bitmap falls back to the contact-person drawable. Either bitmap is then passed to
        // BitmapHelper.scaleBitmap with the avatar diameter dimension before display.
        var avatarBmp = bmp ?: BitmapFactory.decodeResource(
                resources, R.drawable.ic_message_contact_person
        )
        avatarBmp = BitmapHelper.scaleBitmap(
                avatarBmp,
                0,
                resources.getDimension(R.dimen.messageContactAvatarDiameter).toInt(), 0, 0
        )
        master.findViewById<ImageView>(R.id.messageReaderComposerAvatar).setImageBitmap(
                avatarBmp
        )
    }

    /**
     * Updates the message content
     */
    private fun refreshViews() {
        // Called through the sendingState observer. It skips when there is no view, the fragment
        // is hidden or setup has not run.
        val master = this.view ?: return
        if (!isVisible || !setupDone) {
            return
        }
        try {
            // Re-applies the send button, reply field, expiry text and radio locking, so they
            // follow canReply as time passes or after a send.
            setupSendButton(master, canReply())
            if (this.replyEditText != null) {
                this.setupTextReply(master)
            }
            updateExpirationText(master)

            val choiceButtons = choiceGroup?.childViews()
            choiceButtons?.forEach {
                if (it is AppCompatRadioButton) {
                    styleRadioButton(it.context, it)
                }
            }
        } catch (ex: IllegalStateException) {
            // Can happen
        }
    }
    //endregion

    /**
     * Called to create and setup the view
     * @param savedInstanceState
     * @return The created view
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Set first, because shouldShowLocation, called during setupView, requires it.
        viewCreated = true


        val view: View
        // Outbox uses a two-tab switcher: the report view with counts and a download button, and
        // the core message view. showTab(true) creates the tab buttons and displays the report tab
        // at index 0.
        if (this.listMode == MessagesListMode.OUTBOX) {
            view = inflater.inflate(R.layout.switcher_tab_container, container, false)
            val switcher = tabs.bindSwitcher(view)
            val messageReport: View = inflater.inflate(
                    R.layout.message_reader_report_view, switcher, false
            )

            val messageCore: View = inflater.inflate(
                    R.layout.message_reader_core_layout, switcher, false
            )
            bindMessageCounts(messageReport, message)
            tabs.addContentViews(messageReport, messageCore)

            tabs.showTab(true, view)
            val downloadButton =
                    messageReport.findViewById<View>(R.id.messageReaderDownloadButton)
            // The listener gets the message id, or -1 when there is no message.
            downloadButton.setOnClickListener(
                    OnDownloadButton(view, message?.id ?: -1L)
            )
        } else {
            view = inflater.inflate(R.layout.message_reader_core_layout, container, false)
        }
        // Read before setupView because canReply, used throughout setup, depends on it.
        this.readOnly = arguments?.getBoolean("ReadOnly", false) ?: false
        this.setupView(view)
        // Each sendingState value, from the timer or a send click, refreshes the views and
        // re-applies the photo/location widgets.
        sendingState.observe(this) {
            this@MessageReaderFragment.refreshViews()
            this@MessageReaderFragment.updateAttachmentViews(view)
        }
        this.photoLoadingState.observe(this) {
            this@MessageReaderFragment.setPhotoLoadingVisibility(view, it)
        }
        return view
    }

    /**
     * Destroys the view
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The container is hidden with the reader, as the composer hides its own.
        parentFragment?.view?.findViewById<View>(id)?.visibility = View.GONE
        // The WebView is destroyed explicitly along with the view to release its resources.
        view?.findViewById<WebView>(R.id.messageReaderMessageBody)?.let {
            it.destroy()
        }
        // Resetting setupDone, the cached views and the loaders lets a recreated view go through
        // setupView again and rebuild its radio group and reply field.
        setupDone = false
        this.attachmentAdapter?.releaseImageLoader()
        this.attachmentCache?.shutdown()
        attachmentCache = null
        replyEditText = null
        choiceGroup = null
        // Deletes the attachment files cached by openAttachment. Failures are ignored so the rest
        // of the teardown still runs.
        tempFiles.forEach {
            try {
                it.delete()
            } catch (ex: Exception) {
            }
        }
        // Stops periodic refreshes so the timer never posts to a destroyed view.
        refreshTimer.cancel()
    }

    override fun onKeyboardChange(isUp: Boolean) {
        // Posting the state triggers updateLocationBlock through the observer set in
        // updateAttachmentViews.
        keyboardState.value = isUp
        super.onKeyboardChange(isUp)
    }

    /**
     * Called when the fragment is to be paused
     */
    override fun onPause() {
        super.onPause()
        // Cancelled on pause and rescheduled on resume, so refreshes happen only while the
        // fragment is resumed.
        refreshTimer.cancel()
    }

    /**
     * Called when the fragment is to be resumed
     */
    override fun onResume() {
        super.onResume()
        // The lock check runs before marking read, so a locked app never acknowledges the message.
        val helper = pendingHelper
        val activity = this.activity ?: return
        if (!helper.isLocked(activity)) {
            markMessageRead()
        }
        // Emitting false refreshes the views right away on each resume.
        sendingState.value = false
        if (canReply()) {
            // While a reply is possible, sendingState is set every 10 seconds: 10,000 ms first
            // delay and 10,000 ms period. This keeps the expiry text and reply controls current.
            refreshTimer.schedule({ sendingState.value = true }, 10 * 1000L, 10 * 1000L)
        }
    }

    //region Listeners
    private inner class OnSendClicked(master: View) : View.OnClickListener {
        /**
         * The root view of the reader, used to read the location share checkbox at click time.
         */
        private val master: View

        init {
            this.master = master
        }

        override fun onClick(v: View) {
            // Setting sendingState before validation refreshes the views even when validation then
            // fails.
            sendingState.value = true
            if (!validateReply(message, choiceGroup, replyEditText)) {
                return
            }
            this@MessageReaderFragment.busy(true)
            val context = v.context
            val showLocation = shouldShowLocation()
            // Location is included only when it is shown and the share box is checked.
            val locationIsReady: Boolean = showLocation
                    && master.findViewById<CheckBox>(R.id.messageReaderLocationShareCheckbox).isChecked

            // The answers are read on the main thread, before the switch to the IO dispatcher,
            // because views must not be touched off the main thread.
            val selectedChoice = findCheckedChoice(choiceGroup)
            val enteredText = replyEditText?.text?.toString()
            // The button is disabled to block a second send. It and the fragment are passed to
            // SendReplyTask with the collected answers.
            v.isEnabled = false
            val currentMessage = message ?: return
            // Runs on the IO dispatcher in the fragment's lifecycle scope, so the work is
            // cancelled when that lifecycle is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                sendMessage(currentMessage, locationIsReady, context, selectedChoice, enteredText, v)
            }

        }

        suspend fun sendMessage(
            message: Message2,
            locationIsReady: Boolean,
            context: Context,
            selectedChoice: Message2.Choice?,
            enteredText: String?,
            v: View
        ) {
            // A null entered text is passed as an empty string.
            SendReplyTask(message, locationIsReady, context, this@MessageReaderFragment, selectedChoice, enteredText.orEmpty(), v).run()
        }

    }

    /**
     * Click handler for the outbox report's download button. It keeps the report's root view and
     * the message id, which is -1 without a message.
     */
    inner class OnDownloadButton(val master: View, val messageId: Long) :
            View.OnClickListener {

        override fun onClick(v: View) {
            // Disables the button and shows the spinner, then a later main-thread task re-enables
            // it and hides the spinner.
            setBusy(v, true)
            lifecycleScope.launch(Dispatchers.Main) {
                setBusy(v, false)
            }
        }

        /**
         * Both changes are posted to the main dispatcher, so setBusy can be called from any
         * thread.
         */
        fun setBusy(v: View, busy: Boolean) {
            lifecycleScope.launch(Dispatchers.Main) {
                v.isEnabled = !busy
                this@MessageReaderFragment.busy(busy)
            }
        }

        /**
         * A non-null error from launchAppForMime is wrapped in CaughtException and thrown to the
         * caller.
         */
        fun launchViewer(uri: Uri, mime: String) {
            val error = launchAppForMime(uri, mime)
            if (error != null) {
                throw CaughtException(error)
            }
        }

    }

    /**
     * Two-tab control for outbox messages. The buttons duetSwitcherButton1 and 2 choose between
     * the report and message children of duetSwitcherContentArea.
     */
    private inner class TabSwitcher {
        private var switcher: ViewSwitcher? = null
        private val tabButtons: MutableList<TextView> = ArrayList()
        private var selectedTab = 0

        private fun createTabButton(
                tabContainer: View,
                viewId: Int,
                position: Int,
                caption: Int
        ): TextView {
            // The cast fails if the view found for viewId is not a TextView.
            val view = tabContainer.findViewById<View>(viewId) as TextView
            view.text = StringResolver.fromFragment(this@MessageReaderFragment, caption)
            view.setTextColor(ContextCompat.getColor(tabContainer.context, R.color.tealish))
            view.setOnClickListener {
                onTabClicked(
                        this,
                        position,
                        tabContainer,
                        it
                )
            }
            return view
        }

        private fun onTabClicked(
                tabSwitcher: TabSwitcher,
                position: Int,
                tabContainer: View,
                tab: View
        ) {
            // Stores the clicked position and re-renders the tabs without creating buttons again.
            tabSwitcher.selectedTab = position
            tabSwitcher.showTab(false, tabContainer)
        }

        fun bindSwitcher(masterView: View): ViewSwitcher? {
            switcher = masterView.findViewById(R.id.duetSwitcherContentArea)
            return switcher
        }

        fun addContentViews(contentView1: View, contentView2: View) {
            // Order matters: child 0 is the report and child 1 the message, matching tab positions
            // 0 and 1.
            switcher?.addView(contentView1)
            switcher?.addView(contentView2)
        }

        fun showTab(firstInit: Boolean, masterView: View) {
            // Buttons are created only on the first call. Each gets its index as position, 0 then
            // 1, because tabButtons.size is read before each add.
            if (firstInit) {
                tabButtons.add(
                        createTabButton(
                                masterView,
                                R.id.duetSwitcherButton1,
                                tabButtons.size,
                                R.string.messageSentMessagesReportTab
                        )
                )
                tabButtons.add(
                        createTabButton(
                                masterView,
                                R.id.duetSwitcherButton2,
                                tabButtons.size,
                                R.string.messageSentMessagesMessageTab
                        )
                )
            }
            // The selected button is light grey; the other is white at alpha 32.
            tabButtons.forEach {
                if (tabButtons[selectedTab] === it) {
                    it.setBackgroundColor(Color.LTGRAY)
                } else {
                    it.setBackgroundColor(Color.argb(32, 255, 255, 255))
                }
            }
            val view = switcher?.currentView
            // With two children, showNext toggles between them, so it runs only when the shown
            // child is not the selected one. For example, selecting tab 1 while child 0 shows
            // flips once; clicking tab 1 again changes nothing.
            if (view !== switcher?.getChildAt(selectedTab)) {
                switcher?.showNext()
            }
        }
    }
    //endregion

    internal suspend fun attachPhoto(composerView: View) {
        // Takes a front-camera photo, previews it, uploads it and records its URL on the message.
        val user = ConfigurationStore.getInstance().userId
        // The photo name joins user id and message id; user 42 and message 7 give "42_7". A
        // missing message uses 0, and each retake reuses the same file.
        val photoName = "${user}_${message?.id ?: 0L}"
        // Suspends until the camera fragment quits. Its quit listener resumes with the captured
        // file or null, and null ends the method. The camera is added over
        // messageReaderFragmentParentView and pushed on the back stack.
        val photoFile = suspendCoroutine<File?> { cont ->
            val camera = CameraFragment()
                    .setOutputFile(File(requireContext().cacheDir, photoName))
                    .setCameraFacing(CameraFragment.CameraFacing.Front)
                    .setFrameGuide(
                            CameraFragment.FrameGuideSpec(
                                    1.0f,
                                    10.0f,
                                    0.75f
                            )
                    )
                    .setOnQuitListener { file: File?, _: Int -> cont.resume(file) }
            childFragmentManager.beginTransaction().add(
                    R.id.messageReaderFragmentParentView,
                    camera, "Camera"
            ).addToBackStack("Camera").commit()
        } ?: return

        // The file is decoded off the main thread. A null or invalid bitmap stops the flow before
        // any upload.
        val bitmap = JMCoroutines.withBlocking { loadFilePhoto(photoFile) } ?: return

        if (!bitmap.isValid) return
        val attach = composerView.findViewById<ImageView>(R.id.messageReaderPhotoAttach)
        clearPadding(attach)
        // The local preview is shown on a red background while the upload runs.
        attach.setBackgroundColor(Color.RED)
        attach.setImageBitmap(bitmap)

        // A missing model or a failed upload gives null, and a toast reports the failure.
        // Otherwise the URL is stored on message.userPhotoUrl, which satisfies validateReply's
        // photo check.
        val remoteUrl = this@MessageReaderFragment.messagesModel?.uploadPhoto(
                photoFile,
                photoName
        )
        if (remoteUrl == null) {
            Toast.makeText(activity, R.string.messageReaderAddPhotoFailed, Toast.LENGTH_LONG).show()
        } else {
            message?.userPhotoUrl = remoteUrl
            // The uploaded image is loaded back from its URL and replaces the local preview when
            // it is valid.
            val remoteBitmap =
                JMCoroutines.withBlocking { loadUrlPhoto(remoteUrl) }
            if (remoteBitmap != null && remoteBitmap.isValid) {
                attach.setImageBitmap(remoteBitmap)
            }
        }
    }

    /**
     * Called to load the photo file into memory
     * @param photoFile THe photo file
     * @return The bitmap in memory
     */
    private fun loadFilePhoto(photoFile: File): Bitmap? {
        val picasso = Picasso.get()
        // Invalidation drops Picasso's cached copy, because every capture for this message reuses
        // the same file. get() loads synchronously and must not run on the main thread, which is
        // why callers use withBlocking.
        picasso.invalidate(photoFile)
        return picasso.load(photoFile).get()
    }

    /**
     * Loads the Url of the photo into memory
     * @param url THe photo url
     * @return The bitmap in memory
     */
    private fun loadUrlPhoto(url: String): Bitmap? {
        val picasso = Picasso.get()
        // Invalidated so that a replaced image at the same URL is fetched again rather than served
        // from cache.
        picasso.invalidate(url)
        return picasso.load(url).get()
    }

    /**
     * Closes this screen
     */
    internal fun closeThisScreen(withMessage: String) {
        // The toast and the back-stack pop run on the main dispatcher, so this can be called from
        // a background coroutine.
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(activity, withMessage, Toast.LENGTH_LONG).show()
            parentFragmentManager.popBackStack()
        }
    }

    private fun validateReply(
            message: Message2?,
            choiceGroup: RadioGroup?,
            replyEditText: EditText?
    ): Boolean {
        // Checks run in order: open-ended text, then a checked choice for multiple choice, then a
        // photo when one is requested. The first failure flashes the related view, shows a toast
        // and returns false.
        if (message == null) {
            return false
        } else if (message.kind == MessageKind.OPEN_ENDED_QUESTION) {
            val response = replyEditText?.text?.toString()
            if (response.isNullOrEmpty()) {
                shakeView(replyEditText)
                Toast.makeText(
                        activity,
                        R.string.missingAnswerForOpenEndedQuestion,
                        Toast.LENGTH_LONG
                ).show()
                return false
            }
        }
        // For an empty choice group, findCheckedChoice returns an empty Choice, so this check
        // passes.
        if (message.kind == MessageKind.MULTIPLE_CHOICE_QUESTION && findCheckedChoice(choiceGroup) == null) {
            shakeView(choiceGroup)
            Toast.makeText(
                    activity,
                    R.string.missingAnswerForMultipleChoiceQuestion,
                    Toast.LENGTH_LONG
            ).show()
            return false
        }
        // The photo counts as given once attachPhoto has stored the uploaded URL on the message.
        if (message.requestPhoto && message.userPhotoUrl.isNullOrBlank()) {
            shakeView(this.view?.findViewById<ConstraintLayout>(R.id.messageReaderLocationAndPhotoReplyBlock))
            Toast.makeText(activity, R.string.messageReplyMissingPhoto, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun shakeView(view: View?) {
        // Animates an alpha from 255 to 0 over 1000 ms. Each frame paints a pale red background,
        // so the view flashes and fades, ending fully transparent.
        val anim =
                ValueAnimator.ofInt(255, 0)
        anim.duration = 1000
        anim.addUpdateListener { animator -> updateFadeColor(view, animator) }
        anim.start()
    }

    private fun updateFadeColor(view: View?, animation: ValueAnimator) {
        if (view != null) {
            // The animated value is an Int because the animator was built with ofInt.
            val alpha = animation.animatedValue as Int
            view.setBackgroundColor(Color.argb(alpha, 255, 100, 100))
        }
    }

}
