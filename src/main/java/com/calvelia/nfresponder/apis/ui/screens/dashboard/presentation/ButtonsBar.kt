package com.calvelia.nfresponder.apis.ui.screens.dashboard.presentation

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.screens.HubKeys
import java.util.EnumMap

interface ButtonsBar {
    fun getButtons(): LiveData<EnumMap<HubKeys, View>>
    fun hasButton(key: HubKeys): Boolean
    fun getButtonColour(key: HubKeys): Int?
    fun isPanicOnly(): Boolean

    /**
     * When enabled, the REPORT button colour is used if that button is present, otherwise the
     * default. When disabled, the layout is always grey.
     */
    fun applyButtonState(context: Context, dashboardButtonLayout: View, enabled: Boolean) {
        dashboardButtonLayout.isEnabled = enabled
        if (enabled) {
            if (hasButton(HubKeys.REPORT)) {
                // getButtonColour returns a colour resource id, resolve it before use
                getButtonColour(HubKeys.REPORT)?.let {
                    dashboardButtonLayout.setBackgroundColor(ContextCompat.getColor(context, it))
                }
            } else {
                dashboardButtonLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dashButtonsBg))
            }
        } else {
            dashboardButtonLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.greyish))
        }
    }

    /**
     * No-op by default. Quota observers call this when no quota is known, so the button keeps its
     * last state.
     */
    fun reset() {
    }

    /**
     * Removes the observers that the bar added; called before the bar is replaced.
     */
    fun release() {
    }
}

/**
 * The quota observers that a bar adds on its fragment's view, removed together when the bar is released.
 */
internal class QuotaObservers(private val fragment: Fragment) {
    private val removals = ArrayList<() -> Unit>()

    fun <T> observe(liveData: LiveData<T>, observer: Observer<in T>) {
        liveData.observe(fragment.viewLifecycleOwner, observer)
        removals.add { liveData.removeObserver(observer) }
    }

    fun removeAll() {
        removals.forEach { it() }
        removals.clear()
    }
}
