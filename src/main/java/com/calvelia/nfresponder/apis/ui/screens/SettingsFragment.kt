/*
 * Builds the settings screen as a list of rows and shows them in a ListView. Which rows appear
 * depends on the permission profile, the org configuration and the build type. Plain rows act on
 * click: they either send a screen name through the interaction listener or start an activity.
 * Toggle rows show a switch: each reads its current state through initAction and saves changes
 * through its own listener. Turning on the SOS toggle for the first time shows a warning dialog.
 * OK saves the pending SOS state; Cancel or dismissing the dialog turns the switch off again.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import zs.AppVersionInfo
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.map.repo.SupervisorMapRepo
import com.calvelia.nfresponder.apis.features.permissions.ui.PermissionsActivity
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.ui.screens.navigators.ScreenNames
import app.secure.storage.PreferenceStore
import util2.resolveString

/**
 * settings fragment
 */
class SettingsFragment : CustomArgsFragment() {

    /**
     * Only the supervisor-map toggle uses this, calling recreate on it after saving the new
     * preference; while it is null the preference is still saved but nothing is recreated.
     */
    var dialog: AppCompatActivity? = null

    /**
     * Must stay declared above settingItems, because that list's initializer reads it while the
     * fragment is being constructed.
     */
    private val permissionResolver = PermissionProfileResolver()

    /**
     * Name and icon are resource ids. When hasToggleButton is false, the row runs onClick when
     * tapped. When it is true, the row shows a switch: initAction gives its starting checked state
     * and onCheckedChangeListener handles changes.
     */
    data class SettingItem(
        val name: Int,
        val icon: Int,
        val hasToggleButton: Boolean,
        val onCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null,
        @Suppress("KDocMissingDocumentation")
        val initAction: (() -> Boolean)?,
        @Suppress("KDocMissingDocumentation")
        val onClick: (() -> Unit)?
    )

    /**
     * Built once when the fragment is constructed, so the permission and config checks reflect
     * that moment, and the order of add calls is the order on screen. The lambdas that call
     * requireContext only run later, on click or bind, when the fragment is attached.
     */
    private val settingItems = mutableListOf<SettingItem>().apply {

        add(SettingItem(R.string.profile, R.drawable.settings_profile, false, null, null) {
            navigateToScreen("PROFILE")
        })

        if (permissionResolver.isViewMessagesPermission || permissionResolver.isSosOrReporterConfiguration) {

            add(SettingItem(R.string.notifications, R.drawable.settings_ring_tones, false, null, null) {
                navigateToScreen("RING_TONES")
            })
        }

        if (permissionResolver.isProtectedByPatternPin) {
            add(SettingItem(R.string.editPasscode, R.drawable.ic_pattern_pin_four_points, false, null, null) {
                navigateToScreen("LOCK_PATTERNS_SETTINGS")
            })
        }

        if (permissionResolver.isAllowedToSetContacts()) {
            add(SettingItem(R.string.contacts, R.drawable.settings_contacts_edit, false, null, null) {
                navigateToScreen("CONTACTS")
            })
        }

        if (permissionResolver.isAllowedToChangePassword()) {

            add(SettingItem(R.string.change_password, R.drawable.settings_password_lock, false, null, null) {
                navigateToScreen("CHANGE_PASSWORD")
            })
        }

        add(SettingItem(R.string.utilsScreen, R.drawable.settings_util_gear, false, null, null) {
            navigateToScreen("UTIL_SETTINGS")
        })

        // Shown only when the SOS role is enabled and org config flag 146 passes; a missing
        // PanicModel counts as unchecked.
        if (permissionResolver.isSosRoleEnabled && ConfigurationStore.getInstance().orgConfigs.flagCheck(146)) {
            add(SettingItem(R.string.sosOnNextOpen, R.drawable.ic_life_wheel, true, SosToggleListener(), {
                PanicModel.getOrCreate(requireContext())?.isSosPending ?: false
            }, null))
        }

        if (PermissionProfileResolver().isSupervisor) {
            add(
                SettingItem(
                    R.string.landscapeSupervisorMap,
                    R.drawable.ic_settings_map,
                    true,
                    SupervisorMapToggleListener(),
                    { SupervisorMapRepo.isLandscapeShowMap(requireContext()) },
                    null
                ),
            )
        }

        add(SettingItem(R.string.menuPrivacyPolicy, R.drawable.ic_privacy_policy, false, null, null) {
            Intent(requireContext(), EulaActivity::class.java).run {
                putExtra("dontShowButtonsProp", true)
                startActivity(this)
            }
        })

        add(SettingItem(R.string.menuPermissions, R.drawable.ic_permissions, false, null, null) {
            Intent(requireContext(), PermissionsActivity::class.java).run {
                putExtra("settings", true)
                startActivity(this)
            }
        })

        add(SettingItem(R.string.about, R.drawable.ic_settings_about_black_48dp, false, null, null) {
            callInteractionListener("NavigateToAboutScreen", Bundle())
        })

        if (AppVersionInfo.isDebugBuild()) {
            add(SettingItem(R.string.developer_fragment, R.drawable.ic_channel_pin, false, null, null) {
                navigateToScreen("DEVELOPER")
            })
        }
    }


    /**
     * The screen name is sent as a string extra keyed by ScreenNames' class name, so the receiver
     * must read it with that same key.
     */
    private fun navigateToScreen(screenName: String) {
        callInteractionListener(
            "NavigateToScreenName",
            Bundle().apply { putString(ScreenNames::class.java.name, screenName) }
        )
    }

    private inner class SupervisorMapToggleListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // This compares against the stored value first. When getView sets isChecked from
            // initAction, it matches what is stored, so nothing is written or recreated.
            if (SupervisorMapRepo.isLandscapeShowMap(requireContext()) != isChecked) {
                SupervisorMapRepo.setLandscapeShowMap(requireContext(), isChecked)
                dialog?.recreate()
            }
        }
    }

    private inner class SosToggleListener : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

            val panicModel = PanicModel.getOrCreate(activity)
            val view = buttonView

            // The warning only appears when turning the switch on, and only until it has been
            // confirmed once; later checks and every uncheck go straight to PanicModel.
            if (
                isChecked &&
                !PreferenceStore.getBoolean(view.context, "EverShownWarning", false)

            ) {

                // The switch already shows as checked while the dialog is open, but pending SOS is
                // only set on OK; Cancel and back-dismiss turn it off again.
                AlertDialog.Builder(buttonView.context)
                    .setTitle(R.string.exclamationTitle)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.autoSosWarning)
                    .setTitle(R.string.exclamationTitle)
                    .setPositiveButton(android.R.string.ok, SosWarningConfirmListener())
                    .setNegativeButton(android.R.string.cancel, SosWarningDismissListener(buttonView))
                    .setOnCancelListener(SosWarningDismissListener(buttonView))
                    .show()

            } else {
                panicModel!!.setPendingSosChecked(isChecked)
            }
        }
    }

    /**
     * Handles both the Cancel button and dialog cancellation, so every exit except OK resets the
     * switch and the pending flag.
     */
    private inner class SosWarningDismissListener(private val buttonView: CompoundButton) : DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

        override fun onCancel(dialog: DialogInterface) {
            revertSosToggle()
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            revertSosToggle()
        }

        private fun revertSosToggle(): PanicModel {
            // The switch was checked, so unchecking it calls SosToggleListener again with false,
            // which also clears the pending flag through its else branch.
            buttonView.isChecked = false
            return PanicModel.getOrCreate(activity)!!.setPendingSosChecked(false)
        }
    }

    private inner class SosWarningConfirmListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {

            // Saved before pending is set, so any later check of the switch skips the warning.
            PreferenceStore.putBoolean(activity, "EverShownWarning", true)

            PanicModel.getOrCreate(activity)!!.setPendingSosChecked(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.settings_screen_layout, container, false)

        // Set up the ListView
        val listView = view.findViewById<ListView>(R.id.settingsListView)
        // The adapter works directly on settingItems, so rows follow that list's order and
        // contents.
        listView.adapter = object : ArrayAdapter<SettingItem>(requireContext(), R.layout.settings_item, settingItems) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val view =
                    convertView ?: LayoutInflater.from(context).inflate(R.layout.settings_item, parent, false)

                val settingItem = getItem(position)

                view.findViewById<TextView>(R.id.settingTextView).apply {
                    text = this@SettingsFragment.resolveString(settingItem?.name ?: 0)
                    // Toggle rows clear the click listener on purpose: a recycled convertView may
                    // still hold a previous plain row's click handler.
                    if (settingItem == null || !settingItem.hasToggleButton) {
                        setOnClickListener { settingItem?.onClick?.invoke() }
                    } else {
                        setOnClickListener(null)
                    }
                }

                view.findViewById<ImageView>(R.id.settingItemImageView).setImageResource(settingItem?.icon ?: 0)

                view.findViewById<Switch>(R.id.settingItemSwitch).apply {
                    // Visibility and enabled state both come from hasToggleButton, so plain rows
                    // never show or accept a switch.
                    visibility = if (settingItem != null && settingItem.hasToggleButton) View.VISIBLE else View.GONE
                    isEnabled = settingItem != null && settingItem.hasToggleButton

                    settingItem?.onCheckedChangeListener?.let { onCheckedChangeListener ->
                        setOnCheckedChangeListener(onCheckedChangeListener)
                    }

                    // This runs after the listener is attached, so restoring the state passes
                    // through that listener.
                    settingItem?.initAction?.let { isChecked = it.invoke() }
                }

                return view
            }
        }

        return view
    }

    @Suppress("KDocMissingDocumentation")
    companion object
}
