/*
 * Shows a slide-to-send-SOS overlay as a fragment: the user drags a PanicSlider, and a release at
 * progress 90 or more starts the panic flow by launching PanicActivity. onCreateView reads the
 * fragment arguments, wires the seek and layout listeners, and, unless the background is hidden,
 * arms a one-second auto-dismiss timer and subscribes to call-centre updates. SliderSeekListener
 * drives the rest: touch start cancels the return animation and the timer, and release either
 * animates the slider back to zero, runs an optional closest-POI lookup, or goes straight to the
 * countdown. The animator, autoDismissTimer and layoutChanged fields are shared between these
 * paths, and everything registered in onCreateView is unregistered in onDestroyView.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.features.reporter.utils.getEmergencyNumber
import com.calvelia.nfresponder.apis.features.reporter.utils.isFlag145Enabled
import com.calvelia.nfresponder.apis.features.reporter.utils.isFlag297Enabled
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.ui.buildingblocks.PanicSlider
import com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation.PanicViewModel
import com.calvelia.nfresponder.apis.utils.resource.Resource
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import util.ifNullOrEmpty
import panic.PanicDialogs
import util2.resolve
import math.ProgressCurve
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class PanicSliderFragment : CustomArgsFragment() {

    companion object

    /**
     * Holds the slider from the inflated layout so other code can read it; it stays null until
     * onCreateView has run.
     */
    var slider: PanicSlider? = null
        private set

    /**
     * When true, the countdown is not started, but PanicActivity is still launched with the same
     * "FakeMode" flag.
     */
    private var fakeMode = false

    /**
     * When true, the background is transparent and there is no tap-to-dismiss, auto-dismiss or
     * call-centre subscription; after a successful slide the slider animates back instead of the
     * fragment closing.
     */
    private var noBackground = false

    /**
     * Return animation in flight, or null; a new touch cancels it.
     */
    private var animator: ObjectAnimator? = null

    /**
     * Set on the first layout pass of the root view and read on release; while it is still false,
     * a release resets the slider to zero at once.
     */
    private val layoutChanged = AtomicBoolean(false)

    private val layoutChangeListener = LayoutChangeListener()

    private val sosRefreshTask = SosRefreshTask()

    private val panicVm by viewModels<PanicViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No view is created while the fragment is not attached to an activity.
        val activity = activity ?: return null

        fakeMode = arguments?.getBoolean("FakeMode", false) ?: false
        noBackground = arguments?.getBoolean("NoBackground", false) ?: false

        val view = inflater.inflate(R.layout.panic_slider_layout, container, false)
            .apply root@{
                findViewById<TextView>(R.id.seekBarHint).text =
                    resolve(R.string.slideForSos)

                addOnLayoutChangeListener(layoutChangeListener)

                setBackgroundColor(
                    when {
                        noBackground -> Color.TRANSPARENT
                        else -> ContextCompat.getColor(activity, R.color.panic_slider_shade)
                    }
                )

                val slider = findViewById<PanicSlider>(R.id.panicStartSlider).apply {
                    setOnSeekBarChangeListener(SliderSeekListener(parent = this@root))
                    applyHeadPointOffset(view = this@root)
                    // An optional MotionEvent passed in the arguments is forwarded to the slider
                    // as soon as it is created.
                    arguments?.getParcelable<MotionEvent>("CreatingMotionEvent")?.let {
                        dispatchGenericMotionEvent(it)
                    }
                    requestFocusFromTouch()
                }
                this@PanicSliderFragment.slider = slider

                if (noBackground.not()) {
                    setOnClickListener { dismiss() }

                    scheduleAutoDismiss()

                    slider.setHippodromeColour(
                        ContextCompat.getColor(
                            activity,
                            R.color.panicSliderHippodromeBright
                        )
                    )
                    findViewById<View>(R.id.panicSeekBarContainer).setBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            android.R.color.transparent
                        )
                    )

                    // This registration is undone in onDestroyView through PanicModel.current.
                    PanicModel.getOrCreate(activity)?.addCallCentreListener(sosRefreshTask)

                    updateSosMessage(view = this@root)
                }
            }

        return view
    }

    /**
     * Unregisters the listeners and stops the timer before the base class releases the view, so no
     * callback fires against a destroyed view.
     */
    override fun onDestroyView() {
        view?.removeOnLayoutChangeListener(layoutChangeListener)

        PanicModel.current?.removeCallCentreListener(sosRefreshTask)

        cancelAutoDismissTimer()

        super.onDestroyView()
    }

    private fun applyHeadPointOffset(view: View) {
        arguments
            ?.getParcelable<Point>("HeadPointExtra")
            ?.let { point ->
                view.findViewById<View>(R.id.panicSeekBarContainer).y = point.y.toFloat()
            }
    }

    /**
     * Hides the parent only when it is the overlay container, then removes this fragment and pops
     * the back stack up to and including the "PanicSliderFragment" entry; it does nothing more
     * when fragmentManager is null.
     */
    private fun dismiss() {
        (view?.parent as? View)?.takeIf { it.id == R.id.overlayLayout }?.visibility = View.GONE
        fragmentManager?.let { fm ->
            fm.beginTransaction().remove(this).commit()
            fm.popBackStack("PanicSliderFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * The call-centre callback may arrive on any thread, so the update is posted to the main
     * thread and skipped once the view is gone or the activity is inactive.
     */
    private inner class SosRefreshTask : Runnable {
        override fun run() {
            JobManager.runMain {
                view?.let { rootView ->
                    if (activityIsActive()) {
                        updateSosMessage(view = rootView)
                    }
                }
            }
        }
    }

    /**
     * Shows the call-centre name, or the organization name when that name is null or empty; when
     * dialing is skipped on SOS, the text is empty but the view is still made visible.
     */
    private fun updateSosMessage(view: View) {
        val activity = activity ?: return

        view.findViewById<TextView>(R.id.slideToSendSosMessageToNumber).apply {
            visibility = View.VISIBLE
            text = PanicModel.getOrCreate(activity)?.getCallCentreDetails().let {
                it?.getName().ifNullOrEmpty(
                    ConfigurationStore.getInstance().userDetails.organizationName
                )
            }.let { name ->
                when {
                    PermissionProfileResolver.skipDialingOnSos() -> ""
                    else -> Html.fromHtml(
                        String.format(
                            "%s<br/><br/><b>%s</b>",
                            str(R.string.slideToSendSosMessageTo),
                            name
                        )
                    )
                }
            }
        }
    }

    private inner class SliderSeekListener(private val parent: View) :
        SeekBar.OnSeekBarChangeListener {

        /**
         * Progress captured at touch start; if it was above 30, every user-driven change is
         * reverted to it, for example a touch starting at 40 and dragging to 60 snaps back to 40.
         * Changes from the return animator are not user-driven, so they pass through.
         */
        private var lastProgress = 0

        /**
         * Maps slider progress to the hint's alpha; where the curve gives zero, the hint is hidden
         * with GONE rather than drawn transparent.
         */
        private val progressCurve =
            ProgressCurve(30.0, 70.0, 1.0, 0.0)
                .rescale(0.0, 1.0)

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            when {
                 lastProgress > 30 -> {
                    if (fromUser) {
                        seekBar.progress = lastProgress
                        return
                    }
                }
            }
            parent.findViewById<TextView>(R.id.seekBarHint).apply {
                text = resolve(R.string.slideForSos)
                val alpha = progressCurve.evaluate(progress).toFloat()
                visibility = when {
                    alpha > 0 -> View.VISIBLE
                    else -> View.GONE
                }
                this.alpha = alpha
            }
        }

        /**
         * Cancelling the animator calls its onAnimationEnd, which re-arms the auto-dismiss timer,
         * so the timer must be cancelled after the animator and not before.
         */
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            PanicModel.getOrCreate(seekBar.context)?.findCallCentre()

            animator?.cancel()
            animator = null

            cancelAutoDismissTimer()

            lastProgress = seekBar.progress
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            when {
                layoutChanged.get().not() -> {
                    seekBar.progress = 0
                    onSlideAnimationEnd()
                }
                else -> {
                    when {
                        // Below the 90 threshold the slide does not count; for example, a release
                        // at 85 animates back to zero.
                        seekBar.progress < 90 -> {
                            runSliderReturnAnimation(seekBar)
                        }
                        // With both flags on, the closest-POI LiveData is observed for the view's
                        // lifetime, and each emission, loading included, goes to
                        // handleResourceResult.
                        isFlag145Enabled() && isFlag297Enabled() -> {
                            panicVm.fetchClosestPoi()
                                .observe(viewLifecycleOwner) {
                                handleResourceResult(seekBar, it)
                            }
                        }
                        else -> {
                            showAddressResult(seekBar, addressResult = null)
                        }
                    }
                }
            }
        }

        /**
         * LOADING shows the spinner and SUCCESS goes on to the countdown; any other status shows a
         * dialog whose text is the resource's message, or else its message resource (default
         * sosPoiNotFoundMessage) filled with the emergency number.
         */
        private fun handleResourceResult(seekBar: SeekBar, resource: Resource<AddressResult>) {
            when (resource.status) {
                Resource.Status.LOADING -> {
                    this@PanicSliderFragment.view?.findViewById<View>(R.id.mainProgress)?.visibility = View.VISIBLE
                }
                Resource.Status.SUCCESS -> {
                    showAddressResult(seekBar, resource.data)
                }
                else -> {
                    AlertDialog.Builder(parent.context)
                        .apply {
                            setMessage(
                                when (val msgString = resource.message) {
                                    null -> resolve(
                                        id = resource.messageRes ?: R.string.sosPoiNotFoundMessage,
                                        getEmergencyNumber(requireContext())
                                    )
                                    else -> msgString
                                }
                            )
                            // Calls the emergency number and then closes the overlay.
                            setPositiveButton(resolve(R.string.sosNoPoiCallEmergency, getEmergencyNumber(requireContext()))) { dialog, which ->
                                onPositiveClick(dialog, which)
                            }
                            setNegativeButton(resolve(R.string.sosNoPoiDismiss)) { dialog, which ->
                                onNegativeClick(dialog, which)
                            }
                            // Every way of closing the dialog, including the negative button, ends
                            // up dismissing this fragment.
                            setOnDismissListener { dialog -> onDialogDismissed(dialog) }
                        }
                        .create()
                        .show()
                }
            }
        }

        private fun onPositiveClick(dialog: DialogInterface, which: Int) {
            PanicDialogs.callEmergency(requireActivity())
            dismiss()
        }

        private fun onNegativeClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        private fun onDialogDismissed(dialog: DialogInterface) = dismiss()

        /**
         * Hides the spinner and starts the countdown with the address, which may be null, unless
         * fakeMode is set; it then launches PanicActivity in the current task.
         */
        private fun showAddressResult(seekBar: SeekBar, addressResult: AddressResult?) {
            val bundle = Bundle()
            this@PanicSliderFragment.view?.findViewById<View>(R.id.mainProgress)?.visibility = View.INVISIBLE
            if (!fakeMode) {
                PanicModel.getOrCreate(activity)?.startCountdown(addressResult)
            }
            bundle.putBoolean("FakeMode", fakeMode)
            val activity = activity ?: return
            startActivity(PanicActivity.createIntent(activity, bundle, newTask = false))
            // Without a background, the fragment stays in place and the slider is returned to zero
            // so it can be used again.
            if (noBackground.not()) {
                dismiss()
            } else {
                runSliderReturnAnimation(seekBar)
            }
        }
    }

    /**
     * The timer field is guarded by the fragment's monitor. The task runs dismiss() on the main
     * thread once the fragment is resumed, so a dismissal due in the background waits for the return.
     */
    @Synchronized
    private fun scheduleAutoDismiss() {
        // A one-shot Timer fires after 1000 ms on its own thread and hands off to lifecycleScope,
        // so dismiss() runs on the main thread.
        autoDismissTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    lifecycleScope.launch {
                        withResumed { dismiss() }
                    }
                }
            }, 1000)
        }
    }

    /**
     * Synchronized together with scheduleAutoDismiss; does nothing when no timer is set.
     */
    @Synchronized
    private fun cancelAutoDismissTimer() {
        autoDismissTimer?.cancel()
        autoDismissTimer?.purge()
        autoDismissTimer = null
    }

    private fun runSliderReturnAnimation(seekBar: SeekBar) {
        // Animates the progress property from its current value to 0 over 300 ms; the progress
        // changes reach onProgressChanged with fromUser false.
        animator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.progress, 0)
        animator?.duration = 300
        animator?.interpolator = DecelerateInterpolator()
        animator?.addListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {}

            // Also runs when the animation is cancelled, because Animator.cancel() ends the
            // animation.
            override fun onAnimationEnd(animator: Animator) {
                onSlideAnimationEnd()
            }
        })
        animator?.start()
    }

    /**
     * Clears the finished animator and, when the background is shown, re-arms the auto-dismiss
     * timer.
     */
    private fun onSlideAnimationEnd() {
        try {
            animator = null
            if (!noBackground) {
                scheduleAutoDismiss()
            }
        } catch (e: Exception) {
            // Failures while rescheduling the dismissal are ignored
        }
    }

    private inner class LayoutChangeListener : View.OnLayoutChangeListener {

        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            layoutChanged.set(true)
        }
    }

    private var autoDismissTimer: Timer? = null
}
