/*
 * Runs the permission onboarding screen: it lists the permissions that PermissionChecker reports
 * as actionable, lets the user request them, and opens the main app once the required ones are
 * granted. onCreate loads the list into requiredPermissions, builds the rows and calls
 * dispatchRequest, which sets up the continue button. The button either calls proceedToApp or
 * calls processPermissions. On its first run processPermissions launches one bulk system request.
 * After that it handles one pending step per call, in order: battery optimization, foreground
 * location, background location, then location services. Most result launchers refresh the grant
 * states and call processPermissions again, so the steps form a chain driven by the shared flags
 * alreadyRequestedPermissions and ongoingPermissionsRequest and by each entry's wasRequested and
 * isNew.
 */
package com.calvelia.nfresponder.apis.features.permissions.ui

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.permissions.PermissionChecker
import app.permissions2.PermissionValue

import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.common.isBatteryOptimizationIgnored
import com.calvelia.nfresponder.apis.features.common.isLocationEnabled
import com.calvelia.nfresponder.apis.features.permissions.model.PermissionEntry
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper

import util2.StringResolver

/**
 * Of the screen's state, only alreadyRequestedPermissions is written to the saved-instance bundle;
 * the list and the entry flags are rebuilt from the checker in onCreate.
 */
class PermissionsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setUpViews runs. The adapter, the click handlers and every
     * launcher callback read it, and they also mutate its entries (wasRequested, isNew, grant
     * states) in place.
     */
    private lateinit var requiredPermissions: List<PermissionValue>
    /**
     * onCreate overwrites this from the saved state, and it is false on a first launch. While it
     * is false, the button shows the request-all text and stays enabled, processPermissions
     * launches the bulk request, and list taps on runtime permissions are ignored.
     */
    private var alreadyRequestedPermissions = true
    /**
     * Set by showBackgroundLocationWarning: true when the warning comes from the
     * processPermissions chain, false when it comes from a list tap. backgroundPermissionLauncher
     * continues the chain only while it is true.
     */
    private var ongoingPermissionsRequest = true

    /**
     * Lazy, so the checker is built on first use in onCreate, after the activity has its context.
     */
    private val resolver: PermissionChecker by lazy {
        PermissionChecker(this)
    }

    // ====================================================================
    // Launchers
    // ====================================================================

    private val appSettingsLauncher = registerForActivityResult(StartActivityForResult()) {
        // Returning from the app details screen only re-reads grant states; the button state is
        // not recomputed here.
        refreshPermissions()
    }

    /**
     * Used by list taps on entries that need more than one permission string. Every key in the
     * result marks its owning entry as requested, whether or not it was granted. The chain is not
     * resumed here.
     */
    private val multiplePermissionsLauncher =
        registerForActivityResult(RequestMultiplePermissions()) { permissions ->
            permissions.forEach { (name, _) ->
                requiredPermissions.find { it.getRequiredPermissionNames().contains(name) }
                    ?.wasRequested = true
            }

            refreshPermissions()
            dispatchRequest("requestMultiplePermissions")
        }

    private val allPermissionsLauncher = registerForActivityResult(RequestMultiplePermissions()) { permissions ->
        permissions.forEach { (name, _) ->
            requiredPermissions.find { it.getRequiredPermissionNames().contains(name) }
                ?.wasRequested = true
        }

        refreshPermissions()
        dispatchRequest("requestMultiplePermissions")
        processPermissions("requestMultiplePermissions", requiredPermissions)
    }

    private val foregroundMultiplePermissionsLauncher = registerForActivityResult(RequestMultiplePermissions()) { permissions ->
        var msg = ""
        permissions.forEach { (name, granted) ->
            msg += "$name = $granted"
        }

        // Marking wasRequested lets the warning dialog later choose app settings over a repeated
        // system prompt.
        permissions.forEach { (name, _) ->
            requiredPermissions.find { it.getRequiredPermissionNames().contains(name) }
                ?.apply {
                    wasRequested = true
                }
        }

        refreshPermissions()
        dispatchRequest("requestForegroundMultiplePermissions")
        // Continuing the chain here means that granting foreground location leads next to the
        // background location step.
        processPermissions("requestForegroundMultiplePermissions", requiredPermissions)
    }

    private val backgroundPermissionLauncher = registerForActivityResult(RequestPermission()) { granted ->
        refreshPermissions()

        val requiredApiLevel = 31
        val wasBackgroundLocationPreviouslyRequested = requiredPermissions.find { it.getRequiredPermissionNames().contains(ACCESS_BACKGROUND_LOCATION) }?.wasRequested
            ?: false
        requiredPermissions.find { it.getRequiredPermissionNames().contains(ACCESS_BACKGROUND_LOCATION) }?.apply {
            wasRequested = true
        }

        if (Build.VERSION.SDK_INT < requiredApiLevel) dispatchRequest("requestBackgroundPermissionLauncher")

        // First answer, denied, and the system will show no rationale. Traced: previously
        // requested false, granted false, rationale false, so the app details screen opens where
        // the user can still grant it.
        if (!wasBackgroundLocationPreviouslyRequested && !granted && !shouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION)) {
            openAppSettings()
        }

        // Only when the warning came from the chain (ongoingPermissionsRequest true) and location
        // services are off. processPermissions then re-checks from the battery step onward and can
        // reach the enable-location dialog.
        if (ongoingPermissionsRequest && !isLocationEnabled(this)) {
            dispatchRequest("requestBackgroundPermissionLauncher")
            processPermissions("requestBackgroundPermissionLauncher", requiredPermissions)
        }
    }

    /**
     * Single-string list taps end here; unlike the other runtime launchers, this one does not set
     * wasRequested.
     */
    private val singlePermissionLauncher = registerForActivityResult(RequestPermission()) {
        refreshPermissions()
        dispatchRequest("requestMultiplePermissions")
    }

    private val scheduleAlarmResultLauncher = registerForActivityResult(StartActivityForResult()) {
        refreshPermissions()
        dispatchRequest("scheduleAlarmResultLauncher")
        processPermissions("scheduleAlarmResultLauncher", requiredPermissions)
    }

    private val disableBatteryOptimizationLauncher = registerForActivityResult(StartActivityForResult()) {
        // The battery entry's grant state comes from the system battery-optimization check, not
        // from a runtime permission. Each pair's second element is updated in place before the
        // refresh redraws the row.
        val disableBatteryOptimizationEntry = requiredPermissions.find { it.entry == PermissionEntry.DISABLE_BATTERY_OPTIMIZATION }
        disableBatteryOptimizationEntry?.permissions?.forEach {
            it.second.apply {
                isGranted = isBatteryOptimizationIgnored(this@PermissionsActivity)
                isRelational = false
            }
        }

        refreshPermissions()
        dispatchRequest("requestMultiplePermissions")
        // Resuming the chain after the battery screen moves on to the foreground location step
        // when battery optimization is now ignored.
        processPermissions("requestForegroundMultiplePermissions", requiredPermissions)
    }

    /**
     * The overlay and the disabled button block further taps while the next activity starts.
     * finish() then removes this screen from the back stack.
     */
    private fun proceedToApp() {
        //cover window and launch the app
        findViewById<View>(R.id.overlayView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.requestAllPermissionsTextView).isEnabled = false

        //launch the main app activity
        with(IntentHelper) {
            // The bootstrap intent carries the launch bundle taken from this activity's own intent
            // and uses FLAG_ACTIVITY_SINGLE_TOP.
            startActivity(withLaunchBundle(createBootstrapIntent(this@PermissionsActivity)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                getLaunchBundle(intent)))
        }

        finish()
    }

    private fun setUpViews() {
        // True when the screen is opened with the "settings" extra; if there are no extras, it is
        // false.
        val startedFromSettings = intent.extras?.getBoolean("settings", false) ?: false

        findViewById<TextView>(R.id.generalPermissionProminentMessage).apply {
            // Both message variants are formatted with the app name; only the string resource
            // differs.
            text = if (startedFromSettings) StringResolver.resolve(this@PermissionsActivity, R.string.generalPermissionInfoMessage, StringResolver.resolve(this@PermissionsActivity, R.string.app_name))
            else StringResolver.resolve(this@PermissionsActivity, R.string.generalPermissionProminentMessage, StringResolver.resolve(this@PermissionsActivity, R.string.app_name))
        }

        if (startedFromSettings) {
            requiredPermissions.forEach {
                it.isNew = false
            }
        }

        val permissionsListView = findViewById<ListView>(R.id.permissionsListView).apply {
            // The adapter is backed by requiredPermissions itself, so notifyDataSetChanged in
            // refreshPermissions redraws the entries after they are mutated in place.
            val entryAdapter = object : ArrayAdapter<PermissionValue>(
                this@PermissionsActivity,
                R.layout.permission_entry_item,
                requiredPermissions
            ) {
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    // Reuses the recycled row when the list provides one and inflates only
                    // otherwise.
                    val permissionEntryView = convertView
                        ?: LayoutInflater.from(context)
                            .inflate(R.layout.permission_entry_item, null, false)

                    this@PermissionsActivity.apply {
                        getItem(position)?.apply {
                            //set permission icon
                            permissionEntryView.findViewById<ImageView>(R.id.permissionIconImageView)
                                .apply {
                                    setImageResource(entry.icon)
                                }

                            //set permission title
                            permissionEntryView.findViewById<TextView>(R.id.permissionTitleTextView)
                                .apply {
                                    text = StringResolver.resolve(this@PermissionsActivity, entry.title, Applanga.getString(this@PermissionsActivity, R.string.app_name))
                                }

                            //set permission message
                            permissionEntryView.findViewById<TextView>(R.id.permissionMessageTextView)
                                .apply {
                                    text = StringResolver.resolve(this@PermissionsActivity, entry.message, Applanga.getString(this@PermissionsActivity, R.string.app_name))
                                }

                            //set permission type
                            permissionEntryView.findViewById<TextView>(R.id.permissionTypeTextView)
                                .apply {
                                    text = StringResolver.resolve(this@PermissionsActivity, if (hasMandatoryPermission()) R.string.mandatoryPermission else R.string.recommendedPermission)
                                }

                            //set granted permission
                            permissionEntryView.findViewById<TextView>(R.id.permissionGrantedTextView)
                                .apply {
                                    text = StringResolver.resolve(this@PermissionsActivity, entry.granted)
                                }

                            permissionEntryView.findViewById<View>(R.id.permissionStatusContainer)
                                .apply {
                                    background = ContextCompat.getDrawable(
                                        this@PermissionsActivity,
                                        if (hasMandatoryPermission()) R.drawable.permission_mandatory_status_background else R.drawable.permission_recommended_status_background
                                    )
                                }

                            permissionEntryView.findViewById<ImageView>(R.id.permissionImageView)
                                .apply {
                                    // The first match wins: all granted gives the granted icon;
                                    // otherwise any missing mandatory permission gives the
                                    // mandatory icon; otherwise only recommended ones missing
                                    // gives the recommended icon; anything else falls back to the
                                    // info icon.
                                    setImageResource(when {
                                        areRequiredPermissionsGranted(this@PermissionsActivity) -> R.drawable.ic_granted_permission
                                        hasUngrantedMandatory() -> R.drawable.ic_mandatory_permission
                                        onlyRecommendedMissing() -> R.drawable.ic_recommended_permission
                                        else -> R.drawable.ic_form_info
                                    })
                                }
                                .visibility = if (requiredPermissions[position].isNew) View.INVISIBLE else View.VISIBLE
                        }
                    }

                    return permissionEntryView
                }
            }

            adapter = entryAdapter
        }

        findViewById<TextView>(R.id.permissionsLogoutTextView).apply {
            text = StringResolver.resolve(this@PermissionsActivity, R.string.logout)
            setOnClickListener {
                // Logs out through the lifecycle shell, then closes this screen.
                LifeCycleShell.getShell().logout(this@PermissionsActivity, false, "Log out by user")
                finish()
            }
            // Taps are handled in this order: settings-only entries, the first-request gate,
            // already-granted rows, location entries, then generic runtime permissions.
            permissionsListView.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, index, id ->
                    val opPermissions = ArrayList<PermissionValue>()

                    opPermissions.add(requiredPermissions[index])

                    // Location services and battery optimization open system screens even before
                    // the bulk request. The location settings screen has no result callback, so
                    // onRestart refreshes the list afterwards.
                    if (requiredPermissions[index].entry == PermissionEntry.LOCATION_SERVICES) {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        return@OnItemClickListener
                    }

                    if (requiredPermissions[index].entry == PermissionEntry.DISABLE_BATTERY_OPTIMIZATION) {
                        openBatterySettings()
                        return@OnItemClickListener
                    }

                    // runtime permissions are only requested from the list after the first request
                    if (!alreadyRequestedPermissions) return@OnItemClickListener

                    // Tapping a row whose permissions are all granted does nothing.
                    if (requiredPermissions[index].areRequiredPermissionsGranted(this@PermissionsActivity)) return@OnItemClickListener

                    if (requiredPermissions[index].entry == PermissionEntry.FOREGROUND_LOCATION) {
                        showForegroundLocationWarning()
                    } else {
                        if (requiredPermissions[index].entry == PermissionEntry.BACKGROUND_LOCATION) {
                            // Background location is offered only after foreground location;
                            // without it, the foreground warning is shown instead.
                            if (requiredPermissions.find { it.entry == PermissionEntry.FOREGROUND_LOCATION }?.areRequiredPermissionsGranted(this@PermissionsActivity) == false) {
                                showForegroundLocationWarning()
                                return@OnItemClickListener
                            }

                            // Passing false keeps the background result from restarting the
                            // ordered chain.
                            if (requiredPermissions.find { it.entry == PermissionEntry.BACKGROUND_LOCATION }?.areRequiredPermissionsGranted(this@PermissionsActivity) == false) showBackgroundLocationWarning(false)
                            return@OnItemClickListener
                        }

                        // When the checker still reports the permission as pending, the system
                        // dialog is launched: the multiple-permission launcher if the entry has
                        // several strings, the single launcher otherwise. In any other case the
                        // user is sent to app settings.
                        val shouldShowRationale = resolver.isPermissionPending(opPermissions, requiredPermissions[index])
                        if (shouldShowRationale) {
                            val requiredPermissionStrings = resolver.getPermissionStrings(requiredPermissions[index])

                            //launch the correct permission request
                            if (requiredPermissionStrings.size > 1) multiplePermissionsLauncher.launch(requiredPermissionStrings) else singlePermissionLauncher.launch(
                                requiredPermissionStrings[0]
                            )
                        } else openAppSettings()
                    }
                }

            // Logout is hidden when the screen is opened from settings.
            visibility = if (startedFromSettings) View.GONE else View.VISIBLE
        }

        findViewById<TextView>(R.id.requestAllPermissionsTextView).apply {
            visibility = if (startedFromSettings) View.GONE else View.VISIBLE
        }

        // From settings, the request-all button is hidden and this button opens app settings
        // instead.
        findViewById<TextView>(R.id.managePermissionsTextView).apply {
            visibility = if (startedFromSettings) View.VISIBLE else View.GONE
            setOnClickListener {
                openAppSettings()
            }
        }

        //Prevents touches from reaching the views beneath the overlay when visible, i.e. application is started
        findViewById<View>(R.id.overlayView).apply {
            // Returning true consumes every touch, so the rows and buttons beneath the visible
            // overlay cannot be used.
            setOnTouchListener { _, _ -> true }
            visibility = View.GONE
        }
    }

    private fun processPermissions(from: String, requestedPermissions: List<PermissionValue>) {
        //ensure that visual indicators are turned off
        requestedPermissions.forEach { using ->
            using.isNew = false
        }

        // Each call handles only the first step that is still unmet; that step's result callback
        // calls back into this method. Example: battery ignored, foreground granted, background
        // denied gives the background warning, and answering it continues from there.
        if (alreadyRequestedPermissions) {
            val batteryOptimization = requestedPermissions.find { it.entry == PermissionEntry.DISABLE_BATTERY_OPTIMIZATION }
            if (batteryOptimization != null && !batteryOptimization.allRequiredGranted()) {
                openBatterySettings()
            } else {
                val foregroundPermissionRequest = requestedPermissions.find { it.entry == PermissionEntry.FOREGROUND_LOCATION }
                if (foregroundPermissionRequest != null && !foregroundPermissionRequest.areRequiredPermissionsGranted(this@PermissionsActivity)) {
                    showForegroundLocationWarning()
                } else {
                    val backgroundPermissionRequest = requestedPermissions.find { it.entry == PermissionEntry.BACKGROUND_LOCATION }
                    if (backgroundPermissionRequest != null && !backgroundPermissionRequest.areRequiredPermissionsGranted(this@PermissionsActivity)) {
                        showBackgroundLocationWarning()
                    } else {
                        //Checks whether location services are enabled
                        val locationServices = requestedPermissions.find { it.entry == PermissionEntry.LOCATION_SERVICES }
                        if (locationServices != null && !locationServices.allRequiredGranted()) {
                            showEnableLocationDialog()
                        } else {
                            // Every step passed, so only the button is refreshed; proceeding is
                            // left to the user's tap.
                            dispatchRequest("onRequestPermissions")
                        }
                    }
                }
            }
        } else {
            // Set before the launch so that the callback's own processPermissions call takes the
            // ordered branch.
            alreadyRequestedPermissions = true

            val notGranted = resolver.getRequestedPermissions(requestedPermissions, true)

            // requireNoNulls throws if the checker returns any null name.
            allPermissionsLauncher.launch(notGranted.requireNoNulls())
            // Hidden again by refreshPermissions when the bulk result arrives.
            findViewById<View>(R.id.overlayView).visibility = View.VISIBLE
        }

        alreadyRequestedPermissions = true
    }

    //opens app setting screen
    private fun openAppSettings() {
        // Opens the system app details screen for the package named in Uri.fromParts. On return,
        // appSettingsLauncher refreshes the grant states.
        appSettingsLauncher.launch(Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.fromParts("package", "com.calvelia.nfresponder.apis", null)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK +
                        Intent.FLAG_ACTIVITY_CLEAR_TOP +
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        })
    }

    /**
     * Shows a non-cancellable explanation dialog. If the user accepts and foreground location was
     * already requested and is no longer pending, app settings open; otherwise fine and coarse
     * location are requested together. Cancel only dismisses it and does not resume the chain.
     */
    private fun showForegroundLocationWarning() {
        val locationWarningLayout = layoutInflater.inflate(R.layout.location_warning, null).apply {
            if ("com.calvelia.nfresponder.apis".contains("com.calvelia.nfresponder.apis")) {
                findViewById<ImageView>(R.id.locationWarningImageView).setBackgroundColor(getColor(R.color.brandingColor))
            }
            findViewById<TextView>(R.id.locationWarningTextView).apply {
                text = StringResolver.resolve(
                    this@PermissionsActivity,
                    R.string.prominentLocationWarningForeground,
                    StringResolver.resolve(this@PermissionsActivity, R.string.app_name)
                )
            }
        }

        Applanga.setNegativeButton(
            Applanga.setPositiveButton(AlertDialog.Builder(this).setView(locationWarningLayout), R.string.accept) { _: DialogInterface, _: Int ->
                requiredPermissions.find { it.entry == PermissionEntry.FOREGROUND_LOCATION }?.apply {
                    //if user has already decided this permission(s), then open app setting, otherwise prompt user
                    if (wasRequested && !resolver.isPermissionPending(requiredPermissions, this)) {
                        openAppSettings()
                    } else foregroundMultiplePermissionsLauncher.launch(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION))
                }
            }, R.string.cancel
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .setOnDismissListener {

            }.setCancelable(false).create().show()
    }

    /**
     * The parameter shadows the field; it is copied there so that backgroundPermissionLauncher
     * knows whether to resume the chain.
     */
    private fun showBackgroundLocationWarning(ongoingPermissionsRequest: Boolean = true) {
        this.ongoingPermissionsRequest = ongoingPermissionsRequest

        val locationWarningLayout = layoutInflater.inflate(R.layout.location_warning, null).apply {
            if ("com.calvelia.nfresponder.apis".contains("com.calvelia.nfresponder.apis")) {
                findViewById<ImageView>(R.id.locationWarningImageView).setBackgroundColor(getColor(R.color.brandingColor))
            }
            findViewById<TextView>(R.id.locationWarningTextView).apply {
                text = StringResolver.resolve(
                    this@PermissionsActivity,
                    R.string.prominentLocationWarningBackground,
                    StringResolver.resolve(this@PermissionsActivity, R.string.app_name)
                )
            }
        }

        Applanga.setNegativeButton(
            Applanga.setPositiveButton(AlertDialog.Builder(this).setView(locationWarningLayout), R.string.accept) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()

                requiredPermissions.find { it.entry == PermissionEntry.BACKGROUND_LOCATION }?.apply {
                    //if user has already decided this permission(s), then open app setting, otherwise prompt user
                    if (wasRequested && !resolver.isPermissionPending(requiredPermissions, this))
                        openAppSettings()
                    else backgroundPermissionLauncher.launch(ACCESS_BACKGROUND_LOCATION)
                }
            }, R.string.cancel
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .setOnDismissListener {

            }.setCancelable(false).create().show()
    }

    /**
     * The positive button opens the location settings screen, which has no result callback;
     * onRestart later refreshes the list. Cancel does nothing, and back or a tap outside cannot
     * dismiss the dialog.
     */
    private fun showEnableLocationDialog() {
        Applanga.setNegativeButton(
            Applanga.setPositiveButton(
                Applanga.setMessage(
                    Applanga.setTitle(
                        AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert),
                        R.string.enableLocationTitle
                    ),
                    R.string.enableLocationMessage
                ),
                R.string.enableLocationButton
            ) { _: DialogInterface, _: Int ->
                startActivity(
                    Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    )
                )
            },
            android.R.string.cancel
        ) { _: DialogInterface, _: Int ->
        }.setCancelable(false).show()
    }

    /**
     * Re-reads each entry's grant state, hides the overlay shown by the bulk request, redraws
     * every row through the adapter and scrolls back to the first row.
     */
    private fun refreshPermissions() {
        requiredPermissions.forEach {
            it.refreshGrantStates(this)
        }

        //remove overlay
        findViewById<View>(R.id.overlayView).visibility = View.GONE

        val permissionsListView = findViewById<ListView>(R.id.permissionsListView)
        (permissionsListView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        permissionsListView.smoothScrollToPosition(0)
    }

    /**
     * Recomputes the continue button from the current grant state. It is called after each result
     * and lifecycle refresh.
     */
    private fun dispatchRequest(from: String) {
        val allGranted = resolver.areAllGranted(requiredPermissions)
        val requiredGranted = resolver.areRequiredGranted(requiredPermissions)

        // Traced: on a first launch nothing is granted and the flag is false, so the button is
        // enabled. After the bulk request, with required permissions still missing, it is
        // disabled, and the user works through the list rows instead.
        val shouldProceedOnBoardingApp = requiredGranted || !alreadyRequestedPermissions

        findViewById<TextView>(R.id.requestAllPermissionsTextView).apply {
            // The request-all text appears only before the first bulk request, unless everything
            // is already granted.
            text = StringResolver.resolve(this@PermissionsActivity, when {
                allGranted ->  R.string.continuePermissionProminentButton
                !alreadyRequestedPermissions -> R.string.requestAllPermissions
                requiredGranted -> R.string.continuePermissionProminentButton
                else -> R.string.continuePermissionProminentButton
            })
            isEnabled = shouldProceedOnBoardingApp
            setOnClickListener {
                // requiredGranted is the value captured at this dispatch, so a tap acts on the
                // state from the last refresh.
                if (requiredGranted) proceedToApp() else processPermissions("setRequestContinueButton", requiredPermissions)
            }
        }

        // While the button is disabled, finding any new entry clears isNew on all of them, so
        // every row shows its status icon.
        if (!shouldProceedOnBoardingApp) {
            val newlyGranted = requiredPermissions.find { it.isNew }
            if (newlyGranted != null) {
                requiredPermissions.forEach {
                    it.isNew = false
                }
            }
        }
    }

    private fun openBatterySettings() {
        // Asks the system to stop battery optimization for this app's own package; the answer
        // comes back through disableBatteryOptimizationLauncher.
        disableBatteryOptimizationLauncher.launch(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        })
    }

    //region android lifecycle

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Applanga.v(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen in portrait orientation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The layout must be set before setUpViews, because setUpViews looks views up by id.
        setContentView(R.layout.activity_permissions_layout)

        // A copy of the checker's list, taken before setUpViews binds the adapter to it.
        requiredPermissions = resolver.getActionablePermissions().toMutableList()
        // Restoring the flag keeps a recreated activity from launching the bulk request a second
        // time.
        alreadyRequestedPermissions = savedInstanceState?.getBoolean("alreadyRequestedPermissions", false) ?: false

        setUpViews()

        dispatchRequest("onCreate")
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onRestart() {
        super.onRestart()

        // Coming back after the activity was stopped, for example from the location settings
        // screen, re-reads grant states and the button, because those paths deliver no result
        // callback.
        refreshPermissions()

        dispatchRequest("onRestart")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key that onCreate reads back.
        outState.putBoolean("alreadyRequestedPermissions", alreadyRequestedPermissions)

        super.onSaveInstanceState(outState)
    }

    //endregion

    companion object
}
