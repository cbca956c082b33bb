/*
 * Shows a screen for writing a message to chosen contacts and sending it, with a subject, a rich
 * text body, a message kind (plain message, open question or multiple choice) and urgent and
 * location toggles. onCreateView checks the send permission, creates a fresh MessagesModel and
 * wires the header buttons, the fields and the send button; setupEditor binds the rich text editor
 * and its toolbar. The MessagesModel is the shared state: the contact list fragment fills its
 * selected contacts, the multiple-choice adapter writes answers into it, and sendMessage reads
 * both to build the outgoing response. Sending validates first, may ask for confirmation when the
 * subject is blank, trims the inputs, sends on the IO dispatcher and reports the result on the
 * main thread. onDestroyView passes whether a send succeeded to the callback given through
 * setOnDestroyed.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.subsystems.messagesubsystem.model.MessagesModel
import com.calvelia.nfresponder.apis.ui.buildingblocks.richtext.RichTextEditorToolbarFragment
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import app.dimens.ActivityHelper
import app.dimens.DpConverter
import app.time2.TimeUtil
import app.units.DensityConverter
import richeditor.BaseRichTextEditor
import richeditor.RichTextEditor
import jp.wasabeef.richeditor.RichEditor
import util2.StringResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View-bound fields are nullable because they are only filled in during onCreateView and
 * setupEditor.
 */
class MessageComposerFragment : CustomArgsFragment() {
    /**
     * Replaced on every onCreateView, so contacts and answers chosen for an earlier view are not
     * kept.
     */
    private var messagesModel: MessagesModel? = null
    private var scroller: ScrollView? = null
    private var toolbarFragment: RichTextEditorToolbarFragment? = null
    private var editorController: BaseRichTextEditor? = null
    private var subjectField: EditText? = null
    private var recipientsView: TextView? = null
    /**
     * Kept as fields, unlike the attach and history controllers, because sendMessage reads
     * isActive() from them to set priority and requestLocation.
     */
    private var priorityController: InteractiveButtonController? = null
    private var locationController: InteractiveButtonController? = null
    /**
     * Set only after a successful send; onDestroyView reports it to the callback and then resets
     * it.
     */
    private var messageSent: Boolean = false
    private var onDestroyedCallback: (Boolean) -> Unit = {}
    /**
     * Read by updateTypeButtons for the tints, by configureMode for the hint and by the validation
     * and send code; MessageKindClickListener changes it.
     */
    private var messageKind: AppMessageKind = AppMessageKind.MESSAGE
    /**
     * Once this is non-null the multiple-choice block counts as wired, and setupMultipleChoice
     * only refreshes the rows.
     */
    private var multipleChoiceContainer: LinearLayout? = null
    private var choicesAdapter: MultipleChoiceAdapter? = null

    // Resize the window for the keyboard while the composer is on top, pan otherwise
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // The listener does nothing while the fragment has no fragment manager.
        val fm = fragmentManager ?: return@OnBackStackChangedListener
        // An empty back stack gives a null name, which falls through to pan mode.
        val topName = if (fm.backStackEntryCount > 0) fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name else null
        // Opening the contact list pushes "MESSAGES_CONTACT_LIST", so while the list is on top the
        // window switches to pan; it goes back to resize when the list is popped.
        if (topName == "MESSAGES_COMPOSER")
            activity?.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        else
            activity?.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Replaces any earlier callback rather than adding another one, and returns this so the call
     * can be chained where the fragment is created.
     */
    fun setOnDestroyed(onDestroyed: (Boolean) -> Unit): MessageComposerFragment {
        onDestroyedCallback = onDestroyed
        return this
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered on attach and removed on detach, so the listener only changes the window mode
        // while the fragment is attached.
        fragmentManager?.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDetach() {
        fragmentManager?.removeOnBackStackChangedListener(backStackListener)
        super.onDetach()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: android.view.ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without an activity no view is built at all.
        val ctx = activity ?: return null
        ActivityHelper.attach(ctx)
        if (!PermissionProfileResolver().maySendMessages()) {
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry with this name is
            // popped too; an empty View is returned so the method still returns a non-null view.
            fragmentManager?.popBackStack(name, 1)
            return View(ctx)
        }

        messagesModel = MessagesModel()
        // The container is hidden again in onDestroyView.
        container?.visibility = View.VISIBLE

        val view = inflater.inflate(R.layout.message_composer_layout, container, false)
        scroller = view.findViewById(R.id.messageComposerScroller)
        // setupButtons runs first; setupViews then calls setupEditor before configureMode, because
        // configureMode writes its hint through editorController.
        setupButtons(view, true)
        setupViews(view)
        attachSendListener(view)
        return view
    }

    override fun onDestroyView() {
        // The editor is torn down before the base class destroys the view.
        editorController?.destroyEditor()
        // The container (the fragment's id), as the view is already out of it here.
        parentFragment?.view?.findViewById<View>(id)?.visibility = View.GONE
        // The callback receives the flag before it is reset, so each destroyed view reports only
        // its own send.
        onDestroyedCallback.invoke(messageSent)
        messageSent = false
        super.onDestroyView()
        // Pairs with the ActivityHelper.attach call in onCreateView.
        ActivityHelper.detach(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupEditor returns early here when setupViews has already found the toolbar fragment.
        setupEditor(view)
    }

    private fun setupViews(view: View) {
        setupEditor(view)

        // Listeners are set only while the field reference is still null.
        if (subjectField == null) {
            val field = view.findViewById<EditText>(R.id.messageComposerSubject)
            field.hint = StringResolver.res(this, R.string.messagesComposerSubjectHint)
            field.setOnFocusChangeListener { v, hasFocus -> animateFocusHighlight(v, hasFocus) }
            subjectField = field
        }

        if (recipientsView == null) {
            val label = view.findViewById<TextView>(R.id.messageComposerRecipients)
            label.text = StringResolver.res(this, R.string.messagesComposerSelectRecipientsHint)
            // Both the label and its chevron open the contact list.
            label.setOnClickListener { openContactList() }
            recipientsView = label
            view.findViewById<View>(R.id.messageComposerRecipientsChevron).setOnClickListener {
                openContactList()
            }
        }

        // Applies the current kind, so the hint text and the choice block match the selected type
        // button.
        configureMode(view, messageKind)
    }

    /**
     * Each kind puts its own hint string into the editor as its value. For example, choosing
     * MULTIPLE_CHOICE shows the choice block and builds at least two answer rows.
     */
    fun configureMode(view: View, mode: AppMessageKind) {
        val container = view.findViewById<FrameLayout>(R.id.messageComposerMessageTextContainer)
        val multipleBlock = view.findViewById<ViewGroup>(R.id.messageComposerMultipleChoiceBlock)
        val params = container.layoutParams
        // The text container goes back to WRAP_CONTENT and its params are reassigned at the end,
        // so it is laid out again after the block's visibility changes.
        params?.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT

        when (mode) {
            AppMessageKind.MESSAGE -> {
                editorController?.setValue(StringResolver.res(this, R.string.messagesComposerMessageBodyHint))
                // Clearing the answers stops choices left from multiple-choice mode from staying
                // in the model.
                messagesModel?.clearAnswers()
                multipleBlock.visibility = View.GONE
            }
            AppMessageKind.OPEN_ENDED -> {
                editorController?.setValue(StringResolver.res(this, R.string.messagesComposerOpenQuestionBodyHint))
                messagesModel?.clearAnswers()
                multipleBlock.visibility = View.GONE
            }
            AppMessageKind.MULTIPLE_CHOICE -> {
                editorController?.setValue(StringResolver.res(this, R.string.messagesComposerMultiQuestionBodyHint))
                multipleBlock.visibility = View.VISIBLE
                // Answers are kept in this mode, so switching away and back rebuilds rows from
                // whatever the model still holds.
                setupMultipleChoice(multipleBlock)
            }
            else -> {}
        }

        container.layoutParams = params
    }

    private fun setupMultipleChoice(container: ViewGroup) {
        // The container, the adapter and the add button are wired once; later calls only refresh
        // the rows.
        if (multipleChoiceContainer == null) {
            val choiceContainer =
                    container.findViewById<LinearLayout>(R.id.messageComposerMultipleChoiceContainer)
            choicesAdapter = MultipleChoiceAdapter().withModel(messagesModel)
            // The adapter is not attached to any AdapterView; its notifyDataSetChanged calls this
            // listener, which discards every row and inflates all of them again in order.
            choicesAdapter?.changeListener = {
                choiceContainer.removeAllViews()
                for (i in 0 until it.count) {
                    choiceContainer.addView(
                            it.getView(i, null, choiceContainer)
                    )
                }
            }
            // Returning false lets the EditText handle the touch itself.
            choicesAdapter?.touchHandler = { _, _ -> false }
            val addButton = container.findViewById<View>(R.id.messageComposerMultipleChoiceAdd)
            addButton.setOnClickListener {
                // count is at least 2, so missing blank answers are filled in first. With 0
                // answers: desired 2, existing 0, additional 3, giving 3 rows. With 3 answers:
                // additional 1, giving 4. Each click gives one row more than were shown.
                val desired = choicesAdapter?.count ?: 0
                val existing = messagesModel?.answerCount ?: 0
                val additional = desired - existing + 1
                for (i in 0 until additional) {
                    messagesModel?.addAnswer("")
                }
                // Marks the new last row, so getView asks it to take focus when the rows are
                // rebuilt.
                choicesAdapter?.focusPosition = (choicesAdapter?.count ?: 0) - 1
                choicesAdapter?.notifyDataSetChanged()
            }
            multipleChoiceContainer = choiceContainer
        }

        // Refreshed on every call, so the rows reflect the model after a mode switch.
        choicesAdapter?.notifyDataSetChanged()

    }

    /**
     * Does nothing unless restoreState is true, and nothing when there is no view.
     */
    private fun setupButtons(view: View?, restoreState: Boolean) {
        if (view == null) return

        val ctx = view.context ?: return

        if (restoreState) {
            val header = view.findViewById<ViewGroup>(R.id.messageComposerHeader)

            // Buttons are configured the same way as they share the general behaviour of lighting
            // up
            // when pressed and changing state when clicked
            val iconColour = ContextCompat.getColor(ctx, R.color.brownish_grey)
            // The attach and history controllers stay local because their buttons are hidden and
            // disabled at the end of this method.
            val attachController = AttachButtonController().withClickColour(iconColour)

            val historyController = HistoryButtonController().withClickColour(iconColour)

            // Icon is grey when off and light red when on; light red is also the background while
            // the button is pressed.
            priorityController =
                    PriorityButtonController()
                            .withClickColour(ContextCompat.getColor(ctx, R.color.light_red))
                            .withColours(
                                    iconColour,
                                    ContextCompat.getColor(ctx, R.color.light_red)
                            )
                            .withTooltip(UrgentTooltipListener())

            locationController =
                    LocationButtonController()
                            .withClickColour(ContextCompat.getColor(ctx, R.color.medium_green))
                            .withColours(
                                    iconColour,
                                    ContextCompat.getColor(ctx, R.color.medium_green)
                            )
                            .withTooltip(LocationTooltipListener())

            // true also attaches the kind click listeners.
            updateTypeButtons(view, true)

            val priorityButton = header.findViewById<View>(R.id.messageComposerPriorityButton)
            val attachButton = header.findViewById<View>(R.id.messageComposerAttachButton)
            val historyButton = header.findViewById<View>(R.id.messageComposerHistoryButton)
            val locationButton = header.findViewById<View>(R.id.messageComposerLocationButton)

            // One controller serves as both click and touch listener: touch handles the press
            // highlight and the tooltip, click toggles the state.
            priorityButton.setOnClickListener(priorityController as InteractiveButtonController)
            priorityButton.setOnTouchListener(priorityController as InteractiveButtonController)
            locationButton.setOnClickListener(locationController as InteractiveButtonController)
            locationButton.setOnTouchListener(locationController as InteractiveButtonController)
            attachButton.setOnClickListener(attachController)
            attachButton.setOnTouchListener(attachController)
            historyButton.setOnClickListener(historyController)
            historyButton.setOnTouchListener(historyController)
            // INVISIBLE rather than GONE, so the hidden buttons keep their space in the header.
            hideView(header.findViewById(R.id.messageComposerHistoryButton))
            hideView(header.findViewById(R.id.messageComposerAttachButton))
        }
    }

    /**
     * Tints the button for the current messageKind teal and the other two grey; listeners are
     * attached only when initialise is true.
     */
    private fun updateTypeButtons(view: View?, initialise: Boolean) {
        view ?: return
        val ctx = view.context ?: return
        val message = view.findViewById<ImageButton>(R.id.messageComposerMessageTypeButton)
        val openQuestion = view.findViewById<ImageButton>(R.id.messageComposerOpenEndedQuestionTypeButton)
        val multiChoice = view.findViewById<ImageButton>(R.id.messageComposerMultipleChoiceQuestionTypeButton)

        if (initialise) {
            message.setOnClickListener(MessageKindClickListener(AppMessageKind.MESSAGE))
            openQuestion.setOnClickListener(
                    MessageKindClickListener(AppMessageKind.OPEN_ENDED)
            )
            multiChoice.setOnClickListener(
                    MessageKindClickListener(AppMessageKind.MULTIPLE_CHOICE)
            )
        }

        val inactiveTint = ContextCompat.getColor(ctx, R.color.brownish_grey)
        val activeTint = ContextCompat.getColor(ctx, R.color.tealish)

        message.setColorFilter(if (messageKind == AppMessageKind.MESSAGE) activeTint else inactiveTint)
        openQuestion.setColorFilter(
                if (messageKind == AppMessageKind.OPEN_ENDED) activeTint else inactiveTint
        )
        multiChoice.setColorFilter(
                if (messageKind == AppMessageKind.MULTIPLE_CHOICE) activeTint
                else inactiveTint
        )
    }

    private fun hideView(v: View?) {
        v ?: return
        v.visibility = View.INVISIBLE
        // Disabling as well as hiding stops the invisible view from taking clicks.
        v.isEnabled = false
    }

    /**
     * Checks the same conditions as validateMessage in the same order and shows a toast for the
     * first one that fails: no recipients, blank plain-text body, or fewer than two choices.
     */
    private fun showSendErrors() {
        val model = messagesModel ?: return
        if (model.selectedContacts.isEmpty()) {
            Toast.makeText(activity, R.string.messagesNoRecipientSelected, Toast.LENGTH_LONG)
                    .show()
        } else if (editorController?.getPlainText().isNullOrBlank()) {
            Toast.makeText(activity, R.string.messageBodyIsEmpty, Toast.LENGTH_LONG).show()
        } else if (messageKind == AppMessageKind.MULTIPLE_CHOICE &&
                        model.answerCount < 2
        ) {
            val message =
                    StringResolver.res(this, R.string.multipleChoiceNotEnoughChoicesFormat, 2)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun setSpinnerVisible(spin: Boolean) {
        // The view is read before the coroutine starts, so the spinner is found even if the view
        // goes away first.
        val view = view ?: return
        val spinner = view.findViewById<ProgressBar>(R.id.messageComposerSpinner)
        // Posted to the main dispatcher, so callers on any thread can use it.
        lifecycleScope.launch(Dispatchers.Main) {
            spinner.isIndeterminate = spin
            spinner.visibility = if (spin) View.VISIBLE else View.GONE
        }
    }

    private fun validateMessage(): Boolean {
        val model = messagesModel ?: return false
        // Passes when there is a model, at least one recipient, a body that is non-blank as either
        // HTML or plain text, and, for multiple choice, at least 2 answers. One answer in
        // multiple-choice mode fails.
        return model.selectedContacts.isNotEmpty() &&
                        (!editorController?.getHtml().isNullOrBlank() ||
                                !editorController?.getPlainText().isNullOrBlank()) &&
                        (messageKind != AppMessageKind.MULTIPLE_CHOICE ||
                                model.answerCount >= 2)
    }

    private fun openContactList() {
        // RecipientsUpdater runs when the list exits, copying the model's selected contacts into
        // the recipients label.
        val list = ContactListFragment().withModel(messagesModel).withOnExitRunnable(RecipientsUpdater())
        fragmentManager
                ?.beginTransaction()
                ?.add(R.id.messageComposerArena, list, "MessageComposer")
                ?.addToBackStack("MESSAGES_CONTACT_LIST")
                ?.commit()
    }

    // Removes script tags and cuts the text to the given length
    private fun sanitizeInput(input: String, limitation: Int): String {
        // The two literal tag strings are removed case-insensitively; truncation keeps the first
        // limitation characters, so a 45-character subject with limit 30 keeps characters 0 to 29.
        var sanitized = input.replace("<script>", "", true).replace("</script>", "", true)
        if (sanitized.length > limitation) {
            sanitized = sanitized.substring(0, limitation)
        }
        return sanitized
    }

    private fun sendMessage(sendBtn: View) {
        // The button stays disabled until the send fails; on success the screen closes.
        sendBtn.isEnabled = false
        setSpinnerVisible(true)

        val messageBody = messagesModel ?: run {
            Toast.makeText(activity, R.string.failed_to_send_message_model_null, Toast.LENGTH_LONG).show()
            return
        }
        // The response takes the kind's messageKind value; the fields below are copied onto it.
        val message = messageBody.createResponse(messageKind.messageKind)

        val rawSubject = subjectField?.text?.toString().orEmpty()
        // The subject is limited to 30 characters and the plain body to 1000.
        val safeSubject = sanitizeInput(rawSubject, 30)
        message.header = safeSubject
        val safeBody = sanitizeInput(editorController?.getPlainText() ?: "", 1000)
        message.message = safeBody
        // Int.MAX_VALUE means the HTML is not truncated, so the length check below sees its full
        // length.
        val safeHtml = sanitizeInput(editorController?.getHtml() ?: "", Int.MAX_VALUE)
        // Markup cut at the limit would end mid-tag, so HTML over it is not sent and readers show the plain body.
        message.messageHtml = if (safeHtml.length > 1000) "" else safeHtml

        message.setRecipients(messagesModel?.selectedContacts ?: emptyList())
        // 1 when the urgent toggle is on, 0 otherwise.
        message.priority = if (priorityController?.isActive() == true) 1 else 0
        message.requestLocation = locationController?.isActive() == true

        // The network call runs on IO in the view's lifecycle scope, so it is cancelled if the
        // view is destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val success = messagesModel!!.sendMessage(message)
            withContext(Dispatchers.Main) {
                setSpinnerVisible(false)

                if (success.isSuccess()) {
                    // Set before the pop, so the onDestroyView that follows reports a successful
                    // send.
                    messageSent = true
                    if (activity != null) {
                        Toast.makeText(activity, R.string.sent_successfully, Toast.LENGTH_LONG)
                            .show()
                        // Pops the top back stack entry, which closes the composer.
                        fragmentManager?.popBackStack()
                    }
                } else {
                    Toast.makeText(
                            activity,
                            StringResolver.res(this@MessageComposerFragment, R.string.failed_to_send_message) +
                                    ": http code " + success.statusCode,
                            Toast.LENGTH_LONG
                    ).show()
                    // Re-enabled only on failure, so the user can try again.
                    sendBtn.isEnabled = true
                }
            }
        }
    }

    /**
     * Returns early when there is no activity or view, or when the toolbar fragment has already
     * been found.
     */
    private fun setupEditor(view: View?) {
        val context = activity ?: return
        if (view == null || toolbarFragment != null) return

        // Looked up by tag in the child fragment manager; when it is absent, the toolbar calls
        // below do nothing.
        toolbarFragment =
                childFragmentManager.findFragmentByTag(RICH_EDITOR_TOOLBAR_FRAGMENT_TAG) as
                        RichTextEditorToolbarFragment?
        toolbarFragment?.setToolbarVisible(false)

        val editorView = view.findViewById<RichEditor>(R.id.richTextEditorTextBox)
        val controller = RichTextEditor(view, editorView)
        editorController = controller
        controller.bindTextChangeListener()

        // While the editor has focus the toolbar is shown and the bottom bar collapses to 0
        // height; on losing focus the toolbar hides and the bar returns to 56dp.
        controller.setFocusListener { _, hasFocus ->
            toolbarFragment?.setToolbarVisible(hasFocus)

            val bottomBar = view.findViewById<View>(R.id.messageComposerBottomBar)
            val bottomBarParams = bottomBar.layoutParams
            bottomBarParams?.height =
                    if (hasFocus) 0
                    else
                            DensityConverter.dpToPx(
                                    56f,
                                    context
                            )


            bottomBar.layoutParams = bottomBarParams
        }

        toolbarFragment?.bindButtons(view, controller)
        // Clears any focus the editor takes during setup after 100 ms, so the editor starts
        // without focus.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(100)
            editorController?.getEditorView()?.clearFocus()
        }
        // The layout is requested again whenever the editor's height changes, so the scroller
        // re-measures it.
        controller.setHeightChangedListener { view.requestLayout() }

        val editorSpacer = view.findViewById<TextView>(R.id.richTextEditorTextBoxSpacer)
        // Touches on the spacer are passed on to the editor view; returning false lets the spacer
        // handle them as well.
        editorSpacer.setOnTouchListener { v, event ->
            editorController?.getEditorView()?.onTouchEvent(event)
            false
        }

        // Later replaced by configureMode with the hint for the current kind.
        editorController?.setValue(StringResolver.res(this, R.string.messagesComposerOpenQuestionBodyHint))
        // When the HTML is blank, the spacer shows the editor's value as a placeholder and becomes
        // visible; any content empties it, which makes it invisible.
        editorController?.setHtmlListener { value ->
            val message =
                    if (value.isNullOrBlank()) editorController?.getValue() else ""
            editorSpacer.text = message
            editorSpacer.visibility = if (editorSpacer.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }

        // Gives the editor 5dp of top and bottom padding, converted to pixels.
        val toPixels = DpConverter(context).intConverter
        editorController?.getEditorView()?.setPadding(0, toPixels(5), 0, toPixels(5))
    }

    /**
     * On gaining focus, the background fades from translucent black (ARGB 0x20000000) to fully
     * transparent 0 over 300 ms with a decelerating curve; losing focus does nothing.
     */
    private fun animateFocusHighlight(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            val bgColourAnimation =
                    ValueAnimator.ofObject(
                            ArgbEvaluator(),
                            0x20000000,
                            0
                    )
            bgColourAnimation.duration = 300
            bgColourAnimation.interpolator = DecelerateInterpolator()
            bgColourAnimation.addUpdateListener { animator ->
                v?.setBackgroundColor(animator.animatedValue as Int)
            }
            bgColourAnimation.start()
        }
    }

    /**
     * The text is set each time the tooltip is shown, not when the listener is created.
     */
    private inner class UrgentTooltipListener : OnShowToolTipListener() {
        override fun bindTooltip(tooltipTextView: TextView) {
            val message = StringResolver.res(this@MessageComposerFragment, R.string.urgent_button_tooltip)
            tooltipTextView.text = message
        }
    }

    private inner class LocationTooltipListener : OnShowToolTipListener() {
        override fun bindTooltip(tooltipTextView: TextView) {
            tooltipTextView.text = StringResolver.res(this@MessageComposerFragment, R.string.request_location)
        }
    }

    /**
     * An invalid message only shows the error toast; a valid one with a blank subject opens a
     * warning dialog first; otherwise it is sent at once.
     */
    private inner class SendClickListener : View.OnClickListener {
        private fun confirmSend(d: View, di: DialogInterface, i: Int) {
            // d is the clicked send button, not the dialog, so sendMessage can disable it and
            // enable it again.
            sendMessage(d)
        }

        /**
         * Cancel only dismisses the dialog; nothing is sent.
         */
        private fun ignoreDialog(di: DialogInterface, i: Int) {}

        override fun onClick(v: View) {
            if (validateMessage()) {
                if (subjectField?.text.isNullOrBlank()) {
                    // The AlertDialog builder is passed through nested Applanga calls with
                    // R.string.warning, noSubjectMessageTitle, messageSendAnyway bound to
                    // confirmSend and the platform cancel string bound to ignoreDialog.
                    com.applanga.android.Applanga
                            .o(
                                    com.applanga.android.Applanga
                                            .r(
                                                    com.applanga.android.Applanga
                                                            .m(
                                                                    com.applanga.android.Applanga
                                                                            .u(
                                                                                    AlertDialog.Builder(v.context),
                                                                                    R.string.warning
                                                                            ),
                                                                    R.string.noSubjectMessageTitle
                                                            ),
                                                    R.string.messageSendAnyway
                                            ) { d, i -> confirmSend(v, d, i) },
                                    android.R.string.cancel
                            ) { d, i -> ignoreDialog(d, i) }
                            .show()
                } else {
                    sendMessage(v)
                }
            } else {
                showSendErrors()
            }
        }
    }

    /**
     * Sets messageKind before updating the tints and the mode, because both read it; configureMode
     * is skipped once the view is gone.
     */
    private inner class MessageKindClickListener(private val kind: AppMessageKind) : View.OnClickListener {
        override fun onClick(v: View) {
            messageKind = kind
            updateTypeButtons(view, false)
            configureMode(view ?: return, kind)
        }
    }

    private fun attachSendListener(view: View?) {
        view ?: return
        val sendMessageButton = view.findViewById<View>(R.id.messageComposerSendButton)
        // An existing click listener on the send button is not replaced.
        if (!sendMessageButton.hasOnClickListeners()) {
            sendMessageButton.setOnClickListener(SendClickListener())
        }
    }

    /**
     * These controllers react only through the base class's toggle and colour handling;
     * sendMessage reads their state with isActive().
     */
    private inner class PriorityButtonController : InteractiveButtonController() {
        override fun onStatusChanged(view: View, status: Boolean) {}
    }

    private inner class LocationButtonController : InteractiveButtonController() {
        override fun onStatusChanged(view: View, status: Boolean) {}
    }

    private inner class AttachButtonController : InteractiveButtonController() {
        override fun onStatusChanged(view: View, status: Boolean) {}
    }

    private inner class HistoryButtonController : InteractiveButtonController() {
        override fun onStatusChanged(view: View, status: Boolean) {}
    }

    /**
     * Runs when the contact list closes. It shows the selected contacts' values joined by ", "
     * (two contacts give "A, B"), falls back to the hint when there are none, and then moves focus
     * to the subject field.
     */
    private inner class RecipientsUpdater : Runnable {

        override fun run() {

            // The fragment may no longer be added when the list closes; in that case nothing is
            // updated.
            if (!isAdded) return

            val recipientNames =
                    messagesModel?.selectedContacts?.map { it.value }

            recipientsView?.let {
                val recipients = recipientNames?.joinToString(", ").orEmpty()
                it.text =
                        if (recipients.isBlank())
                                StringResolver.res(
                                        this@MessageComposerFragment,
                                        R.string.messagesComposerSelectRecipientsHint
                                )
                        else recipients
            }

            view?.findViewById<View>(R.id.messageComposerSubject)?.requestFocus(View.FOCUS_DOWN)
        }
    }

    /**
     * Builds rows for a LinearLayout by hand: notifyDataSetChanged is overridden to call
     * changeListener, which asks getView for every row. At least two rows are always shown.
     */
    private class MultipleChoiceAdapter : BaseAdapter() {
        @Suppress("MemberVisibilityCanBePrivate") var model: MessagesModel? = null
        var focusPosition: Int? = null
        var touchHandler: (View, MotionEvent) -> Boolean = { _, _ -> false }
        var changeListener: (ListAdapter) -> Unit = {}

        override fun getItem(position: Int): String {
            // Rows beyond the model's answers, or any row when there is no model, show empty text.
            return if (model == null || position < 0 || position >= model!!.answerCount) ""
            else model!!.getAnswerAt(position) ?: ""
        }

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * With no model or 0 answers this gives 2; with 3 answers it gives 3.
         */
        override fun getCount(): Int = Math.max(model?.answerCount ?: 2, 2)

        fun withModel(model: MessagesModel?): MultipleChoiceAdapter {
            this.model = model
            return this
        }

        override fun notifyDataSetChanged() {
            changeListener(this)
        }

        /**
         * Nothing is removed while the model holds fewer than 2 answers; each removal rebuilds all
         * rows.
         */
        private fun removeChoice(position: Int) {
            if ((model?.answerCount ?: 0) >= 2) {
                model?.removeAnswerAt(position)
                notifyDataSetChanged()
            }
        }

        /**
         * Each new row gets its own ChoiceTextWatcher, stored as a tag under the EditText's id so
         * that a reused row's watcher can be pointed at a new position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val context = parent.context

            val result =
                    if (convertView != null) {
                        convertView
                    } else {
                        val newView =
                                View.inflate(
                                        context,
                                        R.layout.message_composer_multi_choice_row,
                                        null
                                )
                        val armouredTextViewNotReally = newView.findViewById<EditText?>(R.id.messageComposerChoiceText)
                        val tw = ChoiceTextWatcher()
                        armouredTextViewNotReally?.addTextChangedListener(tw)
                        armouredTextViewNotReally?.setTag(R.id.messageComposerChoiceText, tw)
                        armouredTextViewNotReally?.setOnTouchListener { v, event -> touchHandler(v, event) }
                        newView
                    }

            val choiceTextView = result.findViewById<EditText?>(R.id.messageComposerChoiceText)
            choiceTextView?.hint =
                    StringResolver.contextRes(context, R.string.messageComposerAnswerFormat, position + 1)
            val watcher =
                    choiceTextView?.getTag(R.id.messageComposerChoiceText) as ChoiceTextWatcher?
            watcher?.withPosition(position)
            choiceTextView?.isFocusable = true
            choiceTextView?.setText(getItem(position))

            val removeChoiceButton = result.findViewById<View>(R.id.messageComposerChoiceRemove)
            // Keeping the remove button non-focusable leaves focus with the choice fields.
            removeChoiceButton.isFocusable = false
            removeChoiceButton.setOnClickListener { removeChoice(position) }
            // Only the row at focusPosition asks for focus.
            if (focusPosition != null && focusPosition == position) {
                choiceTextView?.requestFocus()
            }

            return result
        }

        /**
         * Copies the whole text of its field into the model at its position after each change; the
         * other two callbacks do nothing.
         */
        private inner class ChoiceTextWatcher : TextWatcher {
            private var position: Int = 0

            fun withPosition(position: Int): ChoiceTextWatcher {
                this.position = position
                return this
            }

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                this@MultipleChoiceAdapter.model?.replaceAnswerAt(position, text)
            }

            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
    }

    /**
     * Places a tooltip in the overlay just below the pressed view and centred on it. position
     * holds the anchor point in overlay coordinates, and subclasses supply the text through
     * bindTooltip.
     */
    abstract inner class OnShowToolTipListener {
        val position = Point()

        abstract fun bindTooltip(tooltipTextView: TextView)

        fun showTooltip(view: View, show: Boolean) {
            val rootView = this@MessageComposerFragment.view ?: return
            val overlay = rootView.findViewById<RelativeLayout>(R.id.messageComposerOverlay)
            var tooltipView = overlay.findViewById<TextView?>(R.id.tooltipTextView)

            if (show) {
                val anchorPosition = intArrayOf(0, 0)
                val overlayPosition = intArrayOf(0, 0)

                overlay.visibility = View.VISIBLE
                view.getLocationInWindow(anchorPosition)
                overlay.getLocationInWindow(overlayPosition)

                // Horizontal centre of the anchor, relative to the overlay; an anchor at window x
                // 300 and 100 px wide, over an overlay at x 0, gives x 350.
                this.position.x = anchorPosition[0] - overlayPosition[0] + view.measuredWidth / 2
                // 95% of the way down the anchor; a 40 px tall anchor at the overlay's top gives y
                // 38.
                this.position.y = anchorPosition[1] - overlayPosition[1] + (view.measuredHeight * 0.95).toInt()

                // The tooltip view is inflated once and found again later by its id in the
                // overlay.
                if (tooltipView == null) {
                    tooltipView =
                            View.inflate(
                                    rootView.context,
                                    R.layout.tooltip_textview,
                                    null
                            ) as TextView
                    overlay.addView(
                            tooltipView,
                            RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            )
                    )
                }

                bindTooltip(tooltipView)
                positionTooltip(tooltipView)
            } else {
                // Hiding removes every child of the overlay, but only when a tooltip is present;
                // the overlay itself stays visible.
                tooltipView?.let { overlay.removeAllViews() }
            }
        }

        /**
         * Runs on the main thread: the tooltip is hidden, measured without constraints and moved
         * left by half its width so it is centred on the anchor. For example, width 80 at position
         * x 350 gives x 310.
         */
        private fun positionTooltip(toolTip: TextView): Job {
            return lifecycleScope.launch(Dispatchers.Main) {
                toolTip.visibility = View.INVISIBLE

                toolTip.measure(
                        View.MeasureSpec.makeMeasureSpec(
                                0,
                                View.MeasureSpec.UNSPECIFIED
                        ),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )

                val width = toolTip.measuredWidth
                toolTip.x = (this@OnShowToolTipListener.position.x - width / 2).toFloat()
                toolTip.y = this@OnShowToolTipListener.position.y.toFloat()

                toolTip.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Toggles an on/off state on click and shows press feedback and a tooltip on touch. The
     * colours and the tooltip come from the with... builders, which must be called before the view
     * gets touches.
     */
    private abstract inner class InteractiveButtonController : View.OnClickListener, View.OnTouchListener {

        private var active = false
        private var clickColour = 0
        private var onColour = 0
        private var offColour = 0
        private var pressTime: Long = 0
        private var tooltipListener: OnShowToolTipListener? = null

        protected abstract fun onStatusChanged(view: View, status: Boolean)

        private fun applyColour(view: View, colour: Int) {
            (view as? ImageView)?.setColorFilter(colour)
        }

        fun isActive(): Boolean = active

        fun withClickColour(clickColour: Int): InteractiveButtonController {
            this.clickColour = clickColour
            return this
        }

        fun withColours(off: Int, on: Int): InteractiveButtonController {
            offColour = off
            onColour = on
            return this
        }

        fun withTooltip(tooltipListener: OnShowToolTipListener): InteractiveButtonController {
            this.tooltipListener = tooltipListener
            return this
        }

        override fun onClick(v: View) {
            active = !active
            onStatusChanged(v, active)
            applyColour(v, if (active) onColour else offColour)
        }

        override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == android.view.MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(clickColour)
                // Opaque white icon while pressed.
                applyColour(v, 0xFFFFFFFF.toInt())
                tooltipListener?.showTooltip(v, true)
                // A later press overwrites pressTime. A second press 1200 ms after the first
                // leaves only 300 ms elapsed when the first timer fires, so the tooltip stays up
                // until the second timer hides it.
                pressTime = TimeUtil.systemNowMillis()
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(1500)
                    try {
                        if (TimeUtil.elapsedSince(pressTime) > 1000L) {
                            tooltipListener?.showTooltip(v, false)
                        }
                    } catch (ignored: Exception) {}
                }
            }

            if (motionEvent.action == android.view.MotionEvent.ACTION_UP) {
                // Clears the press background and restores the icon colour for the current state.
                v.setBackgroundColor(0x00000000)
                applyColour(v, if (active) onColour else offColour)
            }
            // Returning false lets the click listener still receive the click.
            return false
        }
    }

    companion object {
        /**
         * Tag used to find the toolbar fragment in the child fragment manager.
         */
        private const val RICH_EDITOR_TOOLBAR_FRAGMENT_TAG = "RichEditorToolbarFragment"
    }
}
