/*
 * Settings page with a single switch bound to the running-man preference. Each toggle saves the
 * new value and then starts ShellService with nopAction.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import permissions.RunningManPreference

class UtilSettingsFragment : CustomArgsFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when the fragment is not attached to an activity.
        val activity = activity ?: return null

        val v = inflater.inflate(R.layout.settings_util_layout, container, false)

        val togglePermanentNotification = v.findViewById<Switch>(R.id.settingsTogglePermanentNotification)
        // The switch starts from the stored preference, so it reflects the saved setting each time
        // the view is created.
        togglePermanentNotification.isChecked = RunningManPreference.isShowRunningMan(activity)
        togglePermanentNotification.setOnCheckedChangeListener { buttonView, isChecked ->
            val context = buttonView.context
            // The value is stored before ShellService is started, so it is already saved when the
            // service receives nopAction.
            RunningManPreference.setShowRunningMan(context, isChecked)
            ShellService.startService(activity, ShellService.nopAction)
        }
        return v
    }
}
