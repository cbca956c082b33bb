/*
 * Runs the escort-mode screen: it shows the slogan and the about block for the current EscortModel
 * state, the call-centre name, the emergency-contact list and an SOS slider. onCreateView
 * subscribes to model state changes, renders right away, and renders again after the model is
 * restored; onDestroyView removes the subscription. Each state change either closes the screen
 * (EXPIRED) or re-runs the state views and the monitored-by section. The monitored-by section
 * builds the contact adapter once per view, using contactsLayout as its marker. The slider sends
 * an SOS only for a quick swipe that starts low and ends high, judged by SosProgressTracker.
 */
package com.calvelia.nfresponder.apis.subsystems.escortsubsystem

import android.animation.ObjectAnimator
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.dimens.DpConverter
import app.profile.ContactInfo
import app.util.StringUtils
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.ui.buildingblocks.PanicSlider
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import java.util.regex.Pattern
import views.ViewGroups
import util2.StringResolver
import androidx.core.text.HtmlCompat
import scaling.LinearScale

class EscortFragment : CustomArgsFragment() {

    /**
     * Lazy, so requireActivity() is first called when the model is first used, which is in
     * onCreateView while the fragment is attached.
     */
    private val escortModel by lazy { EscortModel.getOrCreate(requireActivity()) }

    /**
     * Token from registerListener, which onDestroyView hands back to unregisterListener.
     */
    private var stateSubscription: String = ""

    /**
     * Created together with the adapter, so the refresh spinner exists only after the first
     * monitored-by setup.
     */
    private var busyHolder: BusyHolder? = null

    private val sosProgress = SosProgressTracker()

    /**
     * Also marks whether the adapter has been built for the current view; onDestroyView clears it
     * so a new view gets a new adapter.
     */
    private var contactsLayout: LinearLayout? = null

    private var contactListAdapter: ContactListAdapter? = null

    /**
     * Cached after the first non-null lookup; while it is null, each setupMonitoredBy call looks
     * it up again.
     */
    private var panicProfile: PanicModel.CallCentreDetails? = null

    private var sosAnimator: android.animation.ObjectAnimator? = null

    /**
     * Last state rendered by updateStateViews, used to skip re-rendering when the state has not
     * changed.
     */
    private var lastState: EscortModel.State? = null

    /**
     * The state views render synchronously, the monitored-by section completes in a coroutine, and
     * the slider listener is replaced on every call.
     */
    private fun setupViews(parent: View) {
        updateStateViews(parent)
        setupMonitoredBy()
        setupSosSlider(parent)
    }

    /**
     * Does nothing when there is no view or the state equals lastState, so repeated calls from
     * onResume and listeners are cheap.
     */
    private fun updateStateViews(parent: View?) {
        val state = escortModel.state

        if (parent != null && lastState != state) {
            // The slogan shows in every state except DISARMED, and stays hidden while the model
            // reports it is setting up.
            val topSloganVisibility = if (state != EscortModel.State.DISARMED && !escortModel.isSettingUp()) View.VISIBLE else View.GONE
            val colorId = if (state == EscortModel.State.COUNTDOWN_AFTER_WARNING) R.color.light_red else R.color.tealish

            val topSlogan = parent.findViewById<TextView>(R.id.escort_top_slogan)
            topSlogan.text = HtmlCompat.fromHtml(StringResolver.resolve(this, R.string.escortSlogan), 0)
            topSlogan.visibility = topSloganVisibility
            topSlogan.setBackgroundColor(ContextCompat.getColor(parent.context, colorId))

            // Reads escortModel.state again, not the local copy; the about block shows only for
            // DISARMED and SETTING_ESCORT.
            val aboutContainerVisibility = when (escortModel.state) {
                EscortModel.State.DISARMED, EscortModel.State.SETTING_ESCORT -> View.VISIBLE
                else -> View.GONE
            }
            parent.findViewById<View>(R.id.escortAboutBlock).visibility = aboutContainerVisibility

            // Stored after rendering, so the next call with the same state is a no-op.
            lastState = state
        }
    }

    private fun setupMonitoredBy() {
        launchOnMain {
            panicProfile = panicProfile ?: JMCoroutines.withContext {
                // Any missing link (activity, panic model or call centre) makes the result null,
                // which leaves the name text empty below.
                PanicModel.getOrCreate(activity)?.findCallCentre()?.getCallCentreDetails()
            }

            setupMonitoredByView()
        }
    }

    /**
     * Returns silently when the view or activity is gone, because the coroutine can finish after
     * the view was destroyed.
     */
    private suspend fun setupMonitoredByView() {
        val v = view ?: return
        val context = activity ?: return

        // isElapsed switches between two layouts: elapsed gives the teal name, the "active" text
        // and hidden contacts; otherwise the red name, the SOS hint and the editable or read-only
        // contact explanation.
        val isElapsed = EscortModel.getOrCreate(context).hasElapsed()

        v.findViewById<TextView>(R.id.escortWillCallListOfContacts).apply {
            setText(panicProfile?.getName() ?: "")
            setTextColor(ContextCompat.getColor(context, if (isElapsed) R.color.tealish else R.color.light_red))
        }

        val youAreMonitoredByTextRes = if (isElapsed)
                R.string.youAreMonitoredByActive
            else R.string.youAreMonitoredBy

        v.findViewById<TextView>(R.id.escortYouAreConnectedTo).apply { text = StringResolver.resolve(this@EscortFragment, youAreMonitoredByTextRes) }

        v.findViewById<TextView>(R.id.escortSosWillCall).apply {
            text = if (isElapsed) "" else StringResolver.resolve(this@EscortFragment, R.string.sosWillCall)
        }

        val isAllowedToSetContacts = PermissionProfileResolver().isAllowedToSetContacts()

        v.findViewById<TextView>(R.id.escortInAdditionContactsExplanation).apply {
            text = ""
            // 11 dp of top padding, converted to pixels, only when the explanation is shown; 0
            // otherwise.
            val paddingTop = if (isElapsed) 0 else DpConverter(context).floatConverter(11).toInt()
            setPaddingRelative(paddingStart, paddingTop, paddingEnd, 0)

            if (!isElapsed) {
                val addContactsText = StringResolver.resolve(this@EscortFragment, R.string.escortInAdditionContactPersonsLink)

                if (isAllowedToSetContacts) {
                    // The link text is substituted into the explanation, and the same string is
                    // then used as the Linkify pattern, so that part becomes the link.
                    val actualExplainText = StringResolver.resolve(this@EscortFragment,
                            R.string.escortInAdditionContactPersons, addContactsText)
                    text = actualExplainText

                    val contactsUri = Uri.Builder()
                            .scheme("safeapp1escort")
                            .authority("contacts")
                            .appendQueryParameter("screen", "contacts")
                            .appendQueryParameter("dummy", "")
                            .toString()

                    Linkify.addLinks(this, Pattern.compile(addContactsText), contactsUri, Linkify.MatchFilter { s, start, end -> true }) { s, start -> "opencontacts" }
                    // Tapping anywhere on the explanation asks the host to navigate, with the
                    // ScreenNames class name as the key and "CONTACTS" as the value.
                    setOnClickListener {
                        val bundle = Bundle()
                        bundle.putString(ScreenNames::class.java.name, "CONTACTS")
                        callInteractionListener("NavigateToScreenName", bundle)
                    }

                } else {
                    text = StringResolver.resolve(this@EscortFragment, R.string.escortInAdditionContactPersonsReadOnly)
                }

            }
        }

        v.findViewById<View>(R.id.escortEmergencyContactsListTitle).visibility = if (isElapsed) View.GONE else View.VISIBLE

        if (!isElapsed) {
            // Attached only in the non-elapsed layout; each call replaces the previous listener.
            v.findViewById<View>(R.id.escortUpdateContactsButton).setOnClickListener {
                launchOnMain { contactListAdapter?.refresh(contactsLayout) }
            }
        }

        // The adapter and its first load are created only once per view. Later calls just toggle
        // visibility.
        if (contactsLayout == null) {
            // The cast throws if the layout gives this id to anything but a LinearLayout.
            contactsLayout = v.findViewById<View>(R.id.escortEmergencyContactsList) as LinearLayout
            busyHolder = BusyHolder(v)
            val inflater = context.layoutInflater
            contactListAdapter = ContactListAdapter(inflater)
            // First load; later loads come only from the update button.
            contactListAdapter!!.refresh(contactsLayout)
        }

        contactsLayout?.let {
            val contactsListVisibility = if (isElapsed) View.GONE else View.VISIBLE
            it.visibility = contactsListVisibility
        }
    }

    /**
     * Wires the swipe-to-SOS gesture; touch start, progress and release all share sosProgress and
     * sosAnimator.
     */
    private fun setupSosSlider(parent: View) {
        val sosSlider = parent.findViewById<PanicSlider>(R.id.escortSosSlider)
        val escortSosText = parent.findViewById<View>(R.id.escortStartSosText)

        // Its output, clamped to 0..1, becomes the start text's alpha for each progress value, so
        // the hint fades as the thumb moves.
        val sosTextFader = LinearScale(0.0, 30.0, 1.0, 0.0).clamped(0.0, 1.0)

        sosSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                escortSosText.alpha = sosTextFader.map(progress.toDouble()).toFloat()
                // Only the first value of a drag is kept; animated resets also pass through here.
                sosProgress.record(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // A new touch stops a running return animation so it does not pull the thumb away
                // from the finger, and starts a new record.
                sosAnimator?.cancel()
                sosAnimator = null
                sosProgress.reset()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Fires only if the drag's first value was below 70 and the release value is above
                // 90: a drag from 5 to 95 sends the SOS, one that starts at 80 does not, and a
                // release with no recorded movement never does.
                if (sosProgress.isProgressBelow(70) && (seekBar?.progress ?: 0) > 90) {
                    // The abort is launched in a coroutine, and sendSos is called straight away
                    // without waiting for it; a null PanicModel skips the SOS.
                    launchOnMain { escortModel.abortEscortMode() }
                    PanicModel.getOrCreate(activity)?.sendSos()
                    // After an SOS the thumb jumps to 0; every other release animates back.
                    seekBar?.progress = 0
                } else seekBar?.let { animateSliderBack(it) }

                // Cleared after either branch, so the next gesture starts with no recorded value.
                sosProgress.reset()
            }
        })
    }

    /**
     * Moves progress from its current value to 0 over 300 ms while slowing down; each step goes
     * through onProgressChanged, which restores the hint's alpha.
     */
    fun animateSliderBack(seekBar: SeekBar) {
        sosAnimator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), 0).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Also runs after a cancel, so the reference is cleared in both cases.
                    sosAnimator = null
                }
            })
            start()
        }
    }

    /**
     * Called by the model listener with the root view captured in onCreateView.
     */
    private fun onStateChange(rootView: View, state: EscortModel.State?) {
        launchOnMain {
            if (state == EscortModel.State.EXPIRED) {
                // EXPIRED pops the back stack up to and including the entry named by name; if
                // there is no fragment manager, nothing happens.
                fragmentManager?.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return@launchOnMain
            }

            updateStateViews(rootView)
            // Re-runs the monitored-by texts; the adapter is not rebuilt while contactsLayout is
            // set.
            setupMonitoredBy()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.escort_layout, container, false)

        // Subscribes before the restore is launched, so state changes from then on reach
        // onStateChange.
        stateSubscription = escortModel.registerListener { state -> onStateChange(rootView, state) }

        // The restore is followed by a second setupViews; updateStateViews skips it if the state
        // did not change.
        launchOnMain {
            escortModel.restoreModel(activity ?: return@launchOnMain, true)
            setupViews(rootView)
        }

        // Renders the current state without waiting for the restore.
        setupViews(rootView)

        return rootView
    }

    override fun onDestroyView() {
        // Stops callbacks that would otherwise update a detached root view.
        escortModel.unregisterListener(stateSubscription)
        contactsLayout = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // view may be null here; updateStateViews ignores that case.
        updateStateViews(view)
    }

    /**
     * One display row: a contact's name with either its phone number or its email.
     */
    private class ContactLine {
        var label: String? = null
        var contact: String? = null
        var iconRes: Int = 0


        enum class Kind { PHONE, EMAIL }

        fun bind(asset: ContactInfo, kind: Kind): ContactLine {
            // First and last name joined by a space, with empty parts left out.
            label = StringUtils.joinNonEmpty(" ", asset.firstName, asset.lastName)

            if (kind == Kind.PHONE) {
                contact = asset.phoneNumber
                iconRes = R.drawable.ic_emergency_contact_mail
            } else if (kind == Kind.EMAIL) {
                contact = asset.email
                iconRes = R.drawable.ic_emergency_contact_mail
            }

            return this
        }
    }

    /**
     * Inner, so it can use the fragment's activity, escortModel and busyHolder.
     */
    inner class ContactListAdapter(private val inflater: LayoutInflater) {

        private val contactLines = ArrayList<ContactLine>()


        /**
         * Rebuilds from scratch using only complete contacts; a contact with both a phone and an
         * email gives two rows, phone first. For example, one contact with both plus one with only
         * an email gives 3 rows.
         */
        private fun buildLines(data: ArrayList<ContactLine>, contacts: ArrayList<ContactInfo>) {
            data.clear()

            for (c in contacts.filter { it.isComplete() }) {
                if (!c.phoneNumber.isBlank()) {
                    data.add(ContactLine().bind(c, ContactLine.Kind.PHONE))
                }
                if (!c.email.isBlank()) {
                    data.add(ContactLine().bind(c, ContactLine.Kind.EMAIL))
                }
            }
        }

        /**
         * With a null parent, the rows are built but nothing is drawn.
         */
        private fun renderLines(parent: ViewGroup?) {
            if (parent == null) return

            parent.removeAllViews()

            for (i in contactLines.indices) {
                createLineView(i, parent)
            }

            // If no row was added (no contacts, or the activity was gone), a placeholder is
            // inflated into the parent.
            if (ViewGroups.children(parent).isEmpty()) {
                View.inflate(parent.context, R.layout.contact_line_empty_layout, parent)
            }
        }

        fun createLineView(position: Int, parent: ViewGroup): View? {
            // Returns null without adding a row when the fragment is detached.
            val context = activity ?: return null

            val rootView = inflater.inflate(R.layout.contact_line_layout, parent, false) as ViewGroup
            val contactLine = getContactLine(position)

            rootView.findViewById<TextView>(R.id.escortListContactLineText).apply {
                setCompoundDrawablesRelative(ContextCompat.getDrawable(context, contactLine.iconRes), null, null, null)
                text = contactLine.label
            }
            rootView.findViewById<TextView>(R.id.escortListContactLineContact).apply { text = contactLine.contact }
            parent.addView(rootView)

            return rootView
        }

        private fun getContactLine(position: Int): ContactLine {
            return contactLines[position]
        }

        /**
         * The busy spinner is visible only while getEmergencyContacts runs; the rows are then
         * rebuilt and all previous child views replaced.
         */
        suspend fun refresh(parent: ViewGroup?): ContactListAdapter {
            launchOnMain {
                busyHolder?.progressBar?.visibility = View.VISIBLE
                val contacts = escortModel.getEmergencyContacts()
                busyHolder?.progressBar?.visibility = View.GONE

                buildLines(contactLines, contacts)
                renderLines(parent)
            }

            return this
        }
    }

    /**
     * Holds the refresh spinner found once in the given view; the cast throws if the id is not a
     * ProgressBar.
     */
    private class BusyHolder internal constructor(parent: View) {
        val progressBar = parent.findViewById(R.id.escortUpdateContactsBusy) as ProgressBar
    }

    /**
     * Remembers the first progress value of the current gesture until reset.
     */
    private class SosProgressTracker {
        private var recordedProgress: Int? = null

        fun isProgressBelow(percent: Int): Boolean {
            // With no value recorded, this returns false.
            return recordedProgress?.let { it < percent } ?: false
        }

        fun reset() {
            recordedProgress = null
        }

        fun record(progress: Int) {
            // Later values are ignored until reset, so only the starting position counts.
            recordedProgress = recordedProgress ?: progress
        }
    }

    companion object
}
