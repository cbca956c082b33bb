/*
 * Turns a press on the SOS button into a panic slider laid over the dashboard. On ACTION_DOWN it
 * starts a main-thread coroutine that updates PermissionManager and checks location services. In
 * the same step it adds a PanicSliderFragment to the overlay container, passing the button's
 * position and the pressing event. Later events of the same gesture are passed to that fragment's
 * slider while it is visible, so the finger that pressed the button can drag the slider without
 * lifting. The click callback is empty; all work happens in onTouch.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.graphics.Point
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.permissions.PermissionManager
import com.calvelia.nfresponder.apis.ui.screens.PanicSliderFragment
import com.calvelia.nfresponder.apis.ui.screens.dashboard.DashboardV2Fragment
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Custom OnClickListener class for SOS button in DashboardV2Fragment
 * @property fragment Reference to the associated DashboardV2Fragment
 */
class OnSosClickListener(val fragment: DashboardV2Fragment) :
    View.OnClickListener, View.OnTouchListener {

    /**
     * A reference to the PanicSliderFragment, defaulting to null.
     */
    private var panicSliderFragment: PanicSliderFragment? = null

    private val sosInProgress = AtomicBoolean(false);

    /**
     * Does nothing
     */
    override fun onClick(view: View) {
    }

    /**
     * Displays a slider on press and forwards later touch events to it
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Returning true on ACTION_DOWN makes the view deliver the rest of the gesture here; every
        // other action returns false after it is forwarded.
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                launchOnMain {
                    // The location entry is removed from PermissionManager before location
                    // services are checked with true; if the fragment has no activity, the check
                    // is skipped.
                    PermissionManager.getInstance().removePermissions(listOf(PermissionManager.Permission.LOCATION))
                    fragment.activity?.let {
                        PermissionManager.checkLocationServices(it, true)
                    }
                }
                showPanicSlider(view, motionEvent)
                // Calling performClick keeps the click semantics for accessibility even though the
                // touch is consumed.
                view.performClick()
                return true
            }
            else -> panicSliderFragment?.takeIf { it.isVisible }?.let {
                it.slider?.dispatchTouchEvent(motionEvent)
            }

        }
        return false
    }

    private fun showPanicSlider(view: View, event: MotionEvent?) {
        try {
            val headPosition = IntArray(2)
            val overlayPosition = IntArray(2)
            view.getLocationInWindow(headPosition)

            (fragment.activity)?.window?.findViewById<View>(R.id.overlayLayout)
                ?.apply { visibility = View.VISIBLE }
                ?.getLocationInWindow(overlayPosition);


            // Converts window coordinates into coordinates relative to the overlay: a button at
            // (300, 900) with the overlay at (0, 200) gives (300, 700). If no overlay is found,
            // its position stays (0, 0).
            val headPoint =
                Point(headPosition[0] - overlayPosition[0], headPosition[1] - overlayPosition[1])

            val sliderFragment = PanicSliderFragment()
            val args = Bundle()
            args.putParcelable("HeadPointExtra", headPoint)
            args.putBoolean("FakeMode", false)
            // The pressing event is passed on so the slider can start from the same touch.
            event?.let {
                args.putParcelable("CreatingMotionEvent", it)
            }
            sliderFragment.arguments = args
            panicSliderFragment = sliderFragment

            // Adding the transaction to the back stack lets Back remove the slider; if
            // fragmentManager is null, no slider is shown even though the overlay has already been
            // made visible.
            fragment.fragmentManager?.beginTransaction()
                ?.add(R.id.overlayLayout, sliderFragment, "FragmentTag")
                ?.addToBackStack("PanicSliderFragment")
                ?.commit();
        } catch (e: Exception) {
            // On any exception the slider is not shown, but onTouch still returns true for the
            // press.
            return
        }
    }
}
