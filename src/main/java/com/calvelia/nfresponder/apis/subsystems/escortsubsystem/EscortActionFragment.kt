/*
 * Hosts an escort timer screen that swaps one of three subviews into a framed container according
 * to the shared EscortModel state: a setup view when disarmed, and during a countdown either an
 * extend view or a countdown view. In the setup and extend views a SeekBar picks a duration from a
 * fixed tick list, and applySeekBar turns it into a deadline that is shown and, on confirmation,
 * sent to the model. The countdown view starts a self-rescheduling CancellableTimer chain whose
 * task calls updateCountdown, which both redraws and returns the next delay. The `extending` flag,
 * the cached view references and the timer are shared across these paths. onCreateView registers a
 * model listener that re-renders and onDestroyView removes it; onPause stops the refresh chain and
 * onResume restarts it.
 */
package com.calvelia.nfresponder.apis.subsystems.escortsubsystem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import time.systemNowMillis
import app.dimens.DpConverter
import timers.CancellableTimer
import app.ui.TickLabelsOverlay

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.ui.buildingblocks.RoundCountdownIndicator
import com.calvelia.nfresponder.apis.ui.screens.CustomArgsFragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimerTask

import util2.resolve

internal class EscortActionFragment : CustomArgsFragment() {

    /**
     * Slider progress is used directly as an index into this list, so progress 0..8 selects 3..120
     * minutes; the entries with empty captions still select 75 and 105 minutes.
     */
    private val ticks: List<Tick> by lazy { buildTicks() }

    /**
     * Lazy, so the first access must happen while attached, because requireActivity throws
     * otherwise; the first access is in onCreateView.
     */
    private val model: EscortModel by lazy { EscortModel.getOrCreate(requireActivity()) }

    /**
     * The cached view references are replaced whenever a subview is inflated with initialSetup
     * true.
     */
    private var slider: SeekBar? = null

    private var dueTimeView: TextView? = null

    private var extendByView: TextView? = null

    private var windowMinutesView: TextView? = null

    private var countdownIndicator: RoundCountdownIndicator? = null

    /**
     * Shared by scheduleTimer and cancelTimer and closed in onDestroyView.
     */
    private val timer: CancellableTimer = CancellableTimer()

    /**
     * Set by the countdown view's extend button and cleared after a successful send; it selects
     * the extend layout and makes releasing the slider send the new deadline.
     */
    private var extending: Boolean = false

    /**
     * Stays empty until onCreateView registers the listener; onDestroyView passes it back to
     * unregister.
     */
    private var subscriptionId: String = ""

    private fun buildTicks(): List<Tick> {
        return listOf(
            Pair(3, "3"),
            Pair(15, "15"),
            Pair(30, "30"),
            Pair(45, "45"),
            Pair(60, resolve(R.string.hrsShortFormat, 1)),
            Pair(75, ""),
            Pair(90, "1:30"),
            Pair(105, ""),
            Pair(120, resolve(R.string.hrsShortFormat, 2)),
        ).map {
            Tick(min = it.first, caption = it.second)
        }.toList()
    }

    /**
     * Cancelling before scheduling leaves at most one pending job. Non-positive delays are
     * ignored, which ends a refresh chain. It is synchronized with cancelTimer because TimerJob
     * re-enters it.
     */
    @Synchronized
    private fun scheduleTimer(delayMillis: Long) {
        if (delayMillis > 0L) {
            timer.cancelPending()
            timer.schedule(TimerJob(), delayMillis)
        }
    }

    /**
     * Each run hands work to launchOnMain, redraws via updateCountdown and reschedules itself with
     * the returned delay, so the chain continues only while updateCountdown returns a positive
     * value.
     */
    private inner class TimerJob : TimerTask() {

        override fun run() {
            launchOnMain {
                val nextTimeout = updateCountdown()
                if (nextTimeout > 0L) {
                    scheduleTimer(delayMillis = nextTimeout)
                }
            }
        }
    }

    @Synchronized
    private fun cancelTimer() {
        timer.cancelPending()
    }

    /**
     * Builds a fresh formatter for each call and shows the deadline as hours and minutes in the
     * default locale.
     */
    private fun showDeadline(timestamp: Long) {
        val df = SimpleDateFormat("HH:mm", Locale.getDefault())
        dueTimeView?.text = resolve(
            R.string.escortDueTimeFormat,
            df.format(Date(timestamp))
        )
    }

    private fun showWindowMinutes(minutes: Int) {
        windowMinutesView?.text = minutes.toString()
    }

    private fun showExtendBy(minutes: Int) {
        extendByView?.text = minutes.toString()
    }

    /**
     * Every progress change only refreshes the labels. Releasing the thumb sends the deadline only
     * while extending; in the setup view the start button sends it.
     */
    private inner class SeekListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, byUser: Boolean) {
            applySeekBar(slider = seekBar)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            applySeekBar(slider = seekBar, actuallyApply = extending)
        }
    }

    /**
     * The base time is now when relativeToNow is set, otherwise the model's end time, falling back
     * to now when that is null. Example: progress 2 selects 30 minutes, so an end time T becomes T
     * + 1,800,000 ms. On a successful send it leaves extend mode and re-renders; on failure it
     * shows a toast and keeps the current state.
     */
    private fun applySeekBar(
        slider: SeekBar?,
        actuallyApply: Boolean = false,
        relativeToNow: Boolean = false,
    ) {
        if (slider == null) {
            return
        }
        val index = slider.progress
        val minutes = ticks[index].min
        val relative = if (relativeToNow) {
            systemNowMillis()
        } else {
            model.escortEndTime
        } ?: systemNowMillis()
        val targetTimestamp = relative + minutes * 60_000L
        showDeadline(timestamp = targetTimestamp)
        showWindowMinutes(minutes = minutes)
        showExtendBy(minutes = minutes)
        if (actuallyApply) {
            launchOnMain {
                val success = model.startOrModifyEscort(targetTimestamp)
                if (success) {
                    extending = false
                    setupViewForState()
                } else {
                    Toast.makeText(
                        activity,
                        R.string.failed_to_send,
                        Toast.LENGTH_LONG,
                    ).show()
                }

            }
        }
    }

    /**
     * Serves both the setup and extend layouts. The slider is looked up again only when
     * initialSetup is true or no slider is cached, and the same rule applies to the three label
     * views. It ends by calling applySeekBar without sending, so the labels show the deadline for
     * the slider's current position.
     */
    private fun setupSetupView(view: View, initialSetup: Boolean) {

        val ticksMarkersImageView =
            view.findViewById<ImageView>(R.id.escort_setup_snooze_slide_ticks)

        val captions = ticks.map { it.caption }

        if (initialSetup || slider == null) {
            slider = view.findViewById<SeekBar>(R.id.escort_setup_snooze_slide)
            slider?.let {
                it.addOnLayoutChangeListener(
                    TickLabelsOverlay(
                        imageView = ticksMarkersImageView,
                        seekBar = it,
                        tickLabels = captions.toTypedArray(),
                    )
                )
                // With 9 ticks the max is 8, which keeps progress a valid index into ticks.
                it.max = captions.size - 1
                it.setOnSeekBarChangeListener(SeekListener())
            }
        }

        view.findViewById<TextView>(R.id.escort_setup_need_escort)?.apply {
            text = resolve(
                R.string.escortNeedEscort
            )
        }

        view.findViewById<TextView>(R.id.escort_setup_explanation_text)?.apply {
            text = resolve(
                R.string.escortWorriedToWalkAlone
            )
        }

        view.findViewById<TextView>(R.id.escort_setup_what_is_the_escort_time)?.apply {
            text = resolve(
                R.string.escortWhatIsTheEstimatedEscortTime
            )
        }

        view.findViewById<TextView>(R.id.escort_setup_button_start)?.apply {
            text = resolve(
                R.string.StartEscort
            )
        }

        if (initialSetup || extendByView == null) {
            extendByView = view.findViewById(R.id.escort_setup_time_extend_by)
        }

        if (initialSetup || dueTimeView == null) {
            dueTimeView = view.findViewById(R.id.escort_setup_due_time)
        }

        if (initialSetup || windowMinutesView == null) {
            windowMinutesView = view.findViewById(R.id.escort_setup_minutes_window)
        }

        applySeekBar(slider)

    }

    /**
     * Rendering is deferred through launchOnMain. A null parentView means the fragment's own root
     * view is used.
     */
    internal fun setupViewForState(parentView: ViewGroup? = null) {
        launchOnMain {
            inflateStateView(layout = parentView)
        }
    }

    private fun inflateStateView(layout: ViewGroup?) {

        // Uses the explicit layout if one is given, otherwise the root view cast to FrameLayout;
        // it returns without rendering when neither exists, for example once the view is gone.
        val parentView = layout ?: view as FrameLayout? ?: return

        val inflater = activity?.layoutInflater ?: return

        // While a request is in flight, the shown buttons take no press.
        val transitioning = model.state.isTransitional

        // These lookups act on the buttons under the fragment's current root, before any subview
        // swap below.
        view?.findViewById<View>(R.id.escort_setup_button_cancel)?.apply {
            isEnabled = !transitioning
        }

        view?.findViewById<View>(R.id.escort_setup_button_start)?.apply {
            isEnabled = !transitioning
        }

        view?.findViewById<View>(R.id.escort_setup_button_restart)?.apply {
            isEnabled = !transitioning
        }

        // Only the countdown view keeps the refresh timer running.
        var showsCountdown = false

        // States other than the three listed inflate nothing, so the current subview stays in
        // place, although the refresh timer is still cancelled below.
        val newSubview = when (model.state) {

            EscortModel.State.DISARMED -> {
                inflater.inflate(R.layout.escort_setup, parentView, false).also {
                    setupSetupView(it, true)
                }
            }

            EscortModel.State.COUNTDOWN,
            EscortModel.State.COUNTDOWN_AFTER_WARNING -> {
                if (extending) {
                    inflater.inflate(R.layout.escort_extend, parentView, false).also {
                        setupSetupView(it, true)
                    }
                } else {
                    inflater.inflate(R.layout.escort_countdown, parentView, false).also {
                        setupCountdownView(it, true)
                        showsCountdown = true
                    }
                }
            }

            else -> null

        }

        if (!showsCountdown) {
            cancelTimer()
        }
        
        if (newSubview != null) {

            // The new subview is added before the old ones are removed, and children are then
            // removed from the front until only the newest remains.
            parentView.addView(newSubview)

            while (parentView.childCount > 1) {
                parentView.removeViewAt(0)
            }

            // Whichever of the start or restart ids the new layout contains gets the same handler.
            val start = newSubview.findViewById<View>(R.id.escort_setup_button_start)
                ?: newSubview.findViewById<View?>(R.id.escort_setup_button_restart)

            // Sends a deadline measured from now rather than from the old end time, then requests
            // a re-render; a successful send re-renders once more inside applySeekBar.
            start?.setOnClickListener {
                applySeekBar(
                    slider = slider,
                    actuallyApply = true,
                    relativeToNow = true,
                )
                setupViewForState(parentView)
            }

            val cancel = newSubview.findViewById<View>(R.id.escort_setup_button_cancel)

            // The view is re-rendered only when the model reports that the abort succeeded.
            cancel?.setOnClickListener {
                launchOnMain {
                    if (model.abortEscortMode()) {
                        setupViewForState()
                    }
                }
            }

        }

    }

    /**
     * The parent is passed in explicitly because the fragment's view property stays null until
     * this method returns.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        val view = inflater.inflate(
            R.layout.full_size_frame,
            container,
            false,
        )

        val parent = view as FrameLayout

        parent.setBackgroundResource(R.drawable.round_grey_frame_with_thin_line)

        model.refresh()

        setupViewForState(parentView = parent)

        // The listener re-renders only while isActive() holds.
        subscriptionId = model.registerListener {
            if (this.isActive()) {
                setupViewForState()
            }
        }

        return parent

    }

    /**
     * Unregisters first so that no model update re-renders a view being torn down, then stops and
     * closes the timer.
     */
    override fun onDestroyView() {
        model.unregisterListener(subscriptionId)
        cancelTimer()
        timer.close()
        super.onDestroyView()
    }

    /**
     * Stops the countdown refresh chain while paused; onResume restarts it.
     */
    override fun onPause() {
        cancelTimer()
        super.onPause()
    }

    /**
     * Re-rendering the countdown view schedules its own refresh. The extra 100 ms schedule applies
     * when hasElapsed() is true.
     */
    override fun onResume() {
        super.onResume()
        model.refresh()
        setupViewForState()
        if (model.hasElapsed()) {
            scheduleTimer(delayMillis = 100L)
        }
    }

    /**
     * initialSetup forces the indicator to be looked up again in the new view and restyled. The
     * stroke colour is light_red after the warning and tealish otherwise.
     */
    private fun setupCountdownView(view: View, initialSetup: Boolean) {

        var indicator = countdownIndicator
        if (initialSetup) {
            indicator = null
        }
        if (indicator == null) {
            indicator = view.findViewById<RoundCountdownIndicator>(R.id.escort_countdown_indicator)
            countdownIndicator = indicator
            indicator.setComplementaryStrokeColour(
                ContextCompat.getColor(view.context, R.color.greyish)
            )
            indicator.setDashPattern(
                RoundCountdownIndicator.computeDashPattern(
                    DpConverter(view.context).floatConverter(100),
                    60f,
                )
            )
        }

        val colourId = if (model.state == EscortModel.State.COUNTDOWN_AFTER_WARNING) {
            R.color.light_red
        } else {
            R.color.tealish
        }

        indicator?.setStrokeColour(ContextCompat.getColor(view.context, colourId))

        scheduleTimer(delayMillis = 100L)

        // Pressing the extend button switches to the extend layout only when hasElapsed() is true;
        // otherwise the press does nothing.
        view.findViewById<View>(R.id.escort_countdown_button_extend).setOnClickListener {
            if (model.hasElapsed()) {
                extending = true
                setupViewForState()
            }
        }

        view.findViewById<View>(R.id.escort_countdown_button_cancel).setOnClickListener {
            launchOnMain {
                if (model.abortEscortMode()) {
                    setupViewForState()
                }
            }
        }

        // Fills the labels immediately when a remaining time exists, instead of waiting for the
        // first timer tick.
        model.remainingMillis?.let {
            updateCountdownLabels(containingView = view, timeRemaining = it)
        }

    }

    /** Refreshes the countdown display and returns the delay until the next refresh; a non-positive value stops the timer. */
    internal fun updateCountdown(containingView: View? = null): Long {

        // TimerJob passes no view, so the fragment's root view is used.
        val view = containingView ?: this.view

        val formatClock: (Long) -> String = { timestamp ->
            val df = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            df.format(Date(timestamp))
        }

        // A null remaining time returns -1, which ends the refresh chain. timeRemaining and refNow
        // are read before refresh(), while the state is read after it.
        return model.remainingMillis?.let { timeRemaining ->

            val refNow = model.countdownStart ?: systemNowMillis()

            model.refresh()

            val nextInvoke = when (model.state) {

                EscortModel.State.COUNTDOWN -> {
                    // Example: with 65,000 ms left this is min(10,000, 5,000) = 5,000, so the next
                    // refresh lands near the one-minute mark; with five minutes left it stays at
                    // 10,000.
                    val autoAdjustTick = minOf(10_000L, timeRemaining - 60_000L)
                    val totalMillis = model.escortEndTime?.let {
                        it - refNow
                    } ?: -1L
                    // The angle is the remaining share of the whole escort: 15 minutes left of a
                    // 30-minute total gives 180 degrees.
                    countdownIndicator?.setAngle(
                        (timeRemaining * 360L / totalMillis).toFloat(),
                    )
                    autoAdjustTick
                }

                EscortModel.State.COUNTDOWN_AFTER_WARNING -> {
                    // Scaled against a fixed 120,000 ms, so 60,000 ms left gives 180 degrees; the
                    // view then refreshes every second.
                    countdownIndicator?.setAngle(
                        (timeRemaining * 360L / 120_000L).toFloat()
                    )
                    1000L
                }

                // An empty dial and -1 stop the refresh chain.
                EscortModel.State.EXPIRED -> {
                    countdownIndicator?.setAngle(0f)
                    -1L
                }

                else -> 10_000L
            }

            updateCountdownLabels(containingView = view, timeRemaining = timeRemaining)
            nextInvoke
        } ?: -1L

    }

    /**
     * `min` is the duration in minutes and `caption` is the label passed to TickLabelsOverlay.
     */
    private data class Tick(
        val min: Int,
        var caption: String
    )

    /**
     * Returns without changes when the fragment is detached, no view is given, or either label is
     * missing or is not a TextView. States other than the two countdown states leave the text and
     * colours untouched.
     */
    private fun updateCountdownLabels(containingView: View?, timeRemaining: Long) {

        val activity = activity ?: return

        containingView ?: return

        val text1 = containingView.findViewById<View>(
            R.id.escort_countdown_circle_time_left
        ) as? TextView ?: return

        val text2 = containingView.findViewById<View>(
            R.id.escort_countdown_circle_time_left_unit
        ) as? TextView ?: return

        val colourId = when (model.state) {

            EscortModel.State.COUNTDOWN -> {
                // Rounds to the nearest minute: 89,999 ms shows 1 and 90,000 ms shows 2; negative
                // values show 0.
                text1.text = ((timeRemaining + 30_000L) / 60_000L)
                    .coerceAtLeast(0L)
                    .toString()
                text2.text = resolve(R.string.mins)
                R.color.tealish
            }

            EscortModel.State.COUNTDOWN_AFTER_WARNING -> {
                // Truncates to whole seconds, so 1,999 ms shows 1.
                text1.text = (timeRemaining / 1000L)
                    .coerceAtLeast(0L)
                    .toString()
                text2.text = resolve(R.string.secs)
                R.color.light_red
            }

            else -> null

        }

        colourId?.let {
            @ColorInt val c = ContextCompat.getColor(
                activity,
                it,
            )
            text1.setTextColor(c)
            text2.setTextColor(c)
        }

    }

    companion object

}
