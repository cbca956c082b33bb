/*
 * Runs a two-stage location permission flow on an Android activity: fine and coarse location
 * first, then background location, with explanatory dialogs around each system request. Callers
 * run initProcessFlags, then requestPermissions, which stores the activity and either ends at
 * once, asks to turn location services on, or enters startPermissionFlow. Two launchers registered
 * at construction carry the results: the foreground result leads into checkAndRequestPermissions
 * and the background stage, and the background result leads to warning, disclosure or settings
 * dialogs. Two in-process flags block a new requestPermissions while a stage runs, and dialog
 * handlers clear them before doNext hands control back.
 */
package com.calvelia.nfresponder.apis.ui.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import app.location3.LocationRequest2
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import app.permission.PermissionChecks
import app.permission.SharedFlag
import util2.StringResolver

/**
 * activityResultCaller registers both launchers while this object is built. doOnGranted reports a
 * foreground grant, or that both permissions are already held. doNext hands control back when the
 * flow ends, whether or not anything was granted.
 */
class LocationPermissionsHelper(
    private val activityResultCaller: ActivityResultCaller,
    private val doOnGranted: () -> Unit,
    private val doNext: () -> Unit
) : DefaultLifecycleObserver, KoinComponent {

    /**
     * Set only by requestPermissions. Several methods return early while it is unset, but others
     * read it directly and would throw UninitializedPropertyAccessException, so requestPermissions
     * must run before any other entry point.
     */
    private lateinit var activity: AppCompatActivity

    /**
     * Both flags are lateinit and created only in initProcessFlags, so that method must run before
     * requestPermissions or any dialog handler touches them. While either flag is true,
     * requestPermissions returns without doing anything.
     */
    private lateinit var foregroundInProcess: SharedFlag
    private lateinit var backgroundInProcess: SharedFlag

    /**
     * Refreshed from the application info on each startPermissionFlow call.
     */
    private var targetSdkVersion : Int = 0
    private var isTargetingQ: Boolean = false

    private var fromOnCreate: Boolean = true

    /**
     * Stops the background warning dialogs from stacking. isBackgroundDisclosureShowing is true
     * while the showBackgroundLocationWarning dialog is open. isLocationWarningShowing is true
     * while the showBackgroundWarningSettings dialog is open, and it also tells onWarningDismissed
     * whether a button has already handled the close.
     */
    private val isBackgroundDisclosureShowing = AtomicBoolean(false)
    private val isLocationWarningShowing = AtomicBoolean(false)

    companion object

    /**
     * Binds both flags to the activity under fixed keys and resets them to false, so the next
     * requestPermissions is not blocked by a value left from an earlier run.
     */
    fun initProcessFlags(activity: AppCompatActivity) {
        foregroundInProcess = SharedFlag(activity, "isForegroundInProcess")
        foregroundInProcess.setFlag(false)

        backgroundInProcess = SharedFlag(activity, "isBackgroundInProcess")
        backgroundInProcess.setFlag(false)
    }

    /**
     * Entry to the background stage, reached after a foreground grant. It returns silently,
     * without doNext, while the activity is unset. The `from` argument only labels the caller.
     */
    fun checkAndRequestPermissions(from: String) {
        if (!::activity.isInitialized) {
            return
        }

        val configuration = ConfigurationStore.getInstance()
        val orgConfig = configuration.orgConfigs

        // A true result from this configuration check skips the background stage entirely:
        // finishWithoutPermissions clears both flags and calls doNext without any request.
        if (orgConfig.flagCheck(242)) {
            finishWithoutPermissions()
            return
        }

        // Background location is already held, so the flow ends and the stored never-remind choice
        // is reset to false.
        if (PermissionChecks.hasBackgroundLocation(activity)) {
            finishWithoutPermissions()
            setNeverRemindBackground(false)
            return
        }

        // Almost granted, just missing background → show disclosure / request background
        if (!PermissionChecks.hasBackgroundLocation(activity)) {
            requestBackgroundLocation()
        }
    }

    /**
     * Public entry point. The cast throws ClassCastException unless the activity is an
     * AppCompatActivity. A second call while a stage is in process is ignored because of the flag
     * checks.
     */
    fun requestPermissions(activity: Activity, isWithServiceCheck: Boolean = true) {
        this.activity = activity as AppCompatActivity

        if (foregroundInProcess.getFlag()) return
        if (backgroundInProcess.getFlag()) return

        // When location services are off, only the enable-location dialog appears, and neither a
        // permission request nor doNext follows, so the caller has to call again. For example,
        // with GPS off but the network provider on, isLocationEnabled is true and this dialog is
        // skipped.
        if (!isLocationEnabled(activity) && !this.activity.isFinishing && isWithServiceCheck) {
            AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.enableLocationMessage)
                .setPositiveButton(R.string.fixIt) { dialog, _ ->
                    launchOnMain { openLocationSettingsIfDisabled(activity, true) }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .show()
        } else {
            // With both permissions held, doOnGranted runs before doNext and no dialog is shown.
            if (PermissionChecks.hasLocation(activity) && PermissionChecks.hasBackgroundLocation(activity)) {
                doOnGranted()
                doNext()
            } else {
                startPermissionFlow(true)
            }
        }
    }

    /**
     * Closing the dialog fires onBackgroundDialogDismissed, which calls doNext. This handler
     * leaves the stored never-remind value unchanged.
     */
    private fun onBackgroundRemindClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.backgroundInProcess.setFlag(false)
        helper.foregroundInProcess.setFlag(false)
    }

    /**
     * fromOnCreate is stored but does not change which branch runs.
     */
    private fun startPermissionFlow(fromOnCreate: Boolean) {
        this.fromOnCreate = fromOnCreate

        val appInfo = activity.applicationContext.applicationInfo
        targetSdkVersion = appInfo.targetSdkVersion
        // True only when the device runs above API 29 and the app targets exactly 29. For example,
        // a device on API 33 with target 29 gives true, and target 33 gives false.
        isTargetingQ = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && targetSdkVersion == Build.VERSION_CODES.Q

        if (hasForegroundLocation()) {
            doNext()
            return
        }

        // With foreground already held, the background flag is set first, and notifyGranted clears
        // only the foreground flag. The background stage therefore runs with requestPermissions
        // still blocked.
        if (PermissionChecks.hasLocation(activity)) {
            backgroundInProcess.setFlag(true)
            notifyGranted()
            checkAndRequestPermissions("showForegroundLocationPreview")
        } else {
            requestForegroundLocation()
        }
    }
    /**
     * Stores never-remind-background as true. doNext comes from the dismiss listener, not from
     * this handler.
     */
    private fun onBackgroundStopRemindingClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.setNeverRemindBackground(true)
        helper.backgroundInProcess.setFlag(false)
        helper.foregroundInProcess.setFlag(false)
    }

    /**
     * Back press or an outside touch. The dismiss listener that follows does the remaining work.
     */
    private fun onBackgroundDialogCancelled(dialog: DialogInterface)
    {
        dialog.dismiss()
    }

    /**
     * Runs on every close of the background dialog, whichever button was used, so it is the only
     * place that calls doNext for this dialog. Both flags are still true while doNext runs, so a
     * requestPermissions call made from doNext returns at the flag check.
     */
    private fun onBackgroundDialogDismissed(helper: LocationPermissionsHelper, dialog: DialogInterface)
    {
        helper.doNext()
        helper.backgroundInProcess.setFlag(false)
        helper.foregroundInProcess.setFlag(false)
    }

    /**
     * Shown after the user declines a background warning. It has no positive button, so no request
     * starts from here. Both buttons end through the dismiss listener.
     */
    private fun showBackgroundLocationDialog() {
        if (!::activity.isInitialized) {
            return
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setMessage(R.string.backgroundLocationPermissionBody)
            .setNegativeButton(StringResolver.resolve(activity, R.string.locationPermissionRemind)) { dialog, _ ->
                onBackgroundRemindClicked(this, dialog, 0)
            }
            .setNeutralButton(StringResolver.resolve(activity, R.string.locationPermissionStopReminding)) { dialog, _ ->
                onBackgroundStopRemindingClicked(this, dialog, 0)
            }
            .setOnCancelListener { dialog ->
                onBackgroundDialogCancelled(dialog)
            }
            .setOnDismissListener { dialog ->
                onBackgroundDialogDismissed(this, dialog)
            }
            .create()

        dialog.show()
        // AlertDialog creates its buttons only when it is shown, so getButton must come after
        // show().
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
    }

    /**
     * Shown after the user declines the foreground rationale. Its buttons only store the
     * never-remind-foreground choice, and the dismiss listener ends the flow.
     */
    private fun showForegroundLocationDialog() {
        if (hasForegroundLocation()) {
            showForegroundDeniedDialog("alertForegroundLocationDenied")
            return
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setMessage(R.string.foregroundLocationPermissionBody)
            .setNegativeButton(StringResolver.resolve(activity, R.string.locationPermissionRemind)) { dlg, which ->
                onForegroundRemindClicked(this, dlg, which)
            }
            .setNeutralButton(StringResolver.resolve(activity, R.string.locationPermissionStopReminding)) { dlg, which ->
                onForegroundStopRemindingClicked(this, dlg, which)
            }
            .setOnCancelListener { dialog ->
                onForegroundDialogCancelled(this, dialog)
            }
            .setOnDismissListener { dialog ->
                onForegroundDialogDismissed(this, dialog)
            }
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
    }

    /**
     * Remind and cancel both store never-remind-foreground as false, and stop-reminding stores
     * true. None of these handlers calls doNext.
     */
    private fun onForegroundRemindClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.setNeverRemindForeground(false)
    }

    private fun onForegroundStopRemindingClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.setNeverRemindForeground(true)
    }

    private fun onForegroundDialogCancelled(helper: LocationPermissionsHelper, dialog: DialogInterface)
    {
        helper.setNeverRemindForeground(false)
        dialog.dismiss()
    }

    /**
     * Both flags are cleared before doNext, so a requestPermissions call made from doNext is not
     * blocked.
     */
    private fun onForegroundDialogDismissed(helper: LocationPermissionsHelper, dialog: DialogInterface)
    {

        helper.backgroundInProcess.setFlag(false)
        helper.foregroundInProcess.setFlag(false)
        helper.doNext()
    }

    /**
     * Not cancelable, so only a button can close it. Understood ends the flow. App settings leaves
     * the app without calling doNext.
     */
    private fun showForegroundDeniedDialog(from: String)
    {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setCancelable(false)
            .setMessage(R.string.foregroundLocationPermissionNotProvidedDisclosure)
            .setPositiveButton(StringResolver.resolve(activity, R.string.understood)) { pos, _ ->
                onForegroundUnderstoodClicked(this, pos, 0)
            }
            .setNeutralButton(StringResolver.resolve(activity, R.string.app_settings)) { pos, _ ->
                onForegroundSettingsClicked(this, pos, 0)
            }
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
    }

    /**
     * Clears only the foreground flag, leaves the background flag as it is, and does not call
     * doNext. The flow continues only if requestPermissions is called again after the user
     * returns.
     */
    private fun onForegroundSettingsClicked(helper: LocationPermissionsHelper, positive: DialogInterface, which : Int)
    {
        positive.dismiss()
        helper.foregroundInProcess.setFlag(false)
        helper.openAppDetailsSettings()
    }

    private fun onForegroundUnderstoodClicked(helper: LocationPermissionsHelper, positive: DialogInterface, which : Int)
    {
        positive.dismiss()
        helper.backgroundInProcess.setFlag(false)
        helper.foregroundInProcess.setFlag(false);
        helper.doNext();
    }

    /**
     * Shows the in-app disclosure, with the app name put into the warning text, before the system
     * dialog.
     */
    private fun showForegroundRationale(from: String) {
        val checkBoxView: View = activity.getLayoutInflater().inflate(R.layout.location_warning, null)
        val warning = StringResolver.resolve(activity, R.string.prominentLocationWarningForeground, StringResolver.resolve(activity, R.string.app_name))
        checkBoxView.findViewById<TextView>(R.id.locationWarningTextView).setText(warning)

        // An AlertDialog button runs its click listener before the dialog closes, so the dismiss
        // listener sees the button's choice. A back press leaves pressed false and counts as
        // declining.
        var pressed = false

        AlertDialog.Builder(activity)
            .setView(checkBoxView)
            .setPositiveButton(R.string.accept) { _, _ ->
                pressed = true
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                pressed = false
            }
            .setOnDismissListener { dialog ->
                onRationaleDismissed(pressed, this, dialog)
            }
            .setOnCancelListener { dialog ->
                onRationaleCancelled(dialog)
            }
            .create()
            .show()
    }

    /**
     * Accepting launches the system request for fine and coarse location, whose result arrives in
     * onForegroundPermissionResult. Declining shows the foreground reminder dialog instead.
     */
    private fun onRationaleDismissed(pressed: Boolean, helper: LocationPermissionsHelper, dialog: DialogInterface)
    {
        dialog.dismiss()
        dialog.cancel()
        if (pressed) {
            helper.foregroundPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            helper.showForegroundLocationDialog()
        }
    }

    private fun onRationaleCancelled(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * Ends the flow by clearing both flags and then calling doNext. It is used both when
     * background is skipped or already held and when the background request is granted.
     */
    private fun finishWithoutPermissions() {
        backgroundInProcess.setFlag(false)
        foregroundInProcess.setFlag(false)
        doNext()
    }

    /**
     * Clears only the foreground flag. The background flag stays for the background stage that
     * follows.
     */
    private fun notifyGranted() {
        doOnGranted()
        foregroundInProcess.setFlag(false)
    }

    /**
     * Read-and-clear. It returns the stored value, true when the key is missing, and then writes
     * false, so only the first call after install or after preferences are cleared gets true.
     * commit writes synchronously, so the next call already sees false. While the activity is
     * unset, it returns false without touching preferences.
     */
    private fun isFirstBackgroundRequest(): Boolean {
        if (!::activity.isInitialized) {
            return false
        }

        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )

        val isFirst = preferences.getBoolean(
            "isFirstTimeAskingBackgroundLocationPermission",
            true
        )

        val editor = preferences.edit()
        editor.putBoolean(
            "isFirstTimeAskingBackgroundLocationPermission",
            false
        )
        editor.commit()

        return isFirst
    }

    /**
     * Same read-and-clear rule for the foreground request, without the activity guard.
     */
    private fun isFirstForegroundRequest(): Boolean {
        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )

        val isFirst = preferences.getBoolean(
            "isFirstTimeAskingForegroundLocationPermission",
            true
        )

        val editor = preferences.edit()
        editor.putBoolean(
            "isFirstTimeAskingForegroundLocationPermission",
            false
        )
        editor.commit()

        return isFirst
    }

    /**
     * True when either the GPS or the network provider is enabled. The context must be non-null,
     * because !! throws on null.
     */
    fun isLocationEnabled(context: Context?): Boolean {
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    private fun setNeverRemindForeground(never: Boolean) {
        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )

        val editor = preferences.edit()
        editor.putBoolean(
            "isNeverRemindForegroundLocationPermission",
            never
        )
        editor.commit()
    }

    /**
     * Same synchronous write for the background choice. Both a background grant and the start of a
     * foreground request reset it to false.
     */
    private fun setNeverRemindBackground(never: Boolean) {
        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )

        val editor = preferences.edit()
        editor.putBoolean(
            "isNeverRemindBackgroundLocationPermission",
            never
        )
        editor.commit()
    }

    // Opens the preferences but always reports the permission as not granted
    private fun hasForegroundLocation(): Boolean {
        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )
        return false
    }

    // Opens the preferences but always reports the permission as not granted
    private fun hasBackgroundLocation(): Boolean {
        if (!::activity.isInitialized) {
            return false
        }

        val preferences = activity.getSharedPreferences(
            "GENERIC_PREFERENCES",
            Context.MODE_PRIVATE
        )
        return false
    }

    /**
     * Opens the system app-details page for this package. NEW_TASK together with CLEAR_TASK starts
     * settings in a fresh task, and no result comes back to the flow.
     */
    private fun openAppDetailsSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + activity.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
    }

    private fun openLocationSettingsIfDisabled(activity: Activity, fromSettings: Boolean) {
        if (!LocationRequest2.isProviderEnabled(activity))
        {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Returns while either background dialog is open, so two warnings never stack.
     */
    private fun showBackgroundLocationWarning(from: String)
    {
        if (!::activity.isInitialized) {
            return
        }

        if (isLocationWarningShowing.get()) {
            return
        }

        if (isBackgroundDisclosureShowing.get()) {
            return
        }

        val checkBoxView: View = activity.getLayoutInflater().inflate(R.layout.location_warning, null)
        val warning = StringResolver.resolve(activity, R.string.prominentLocationWarningBackground, StringResolver.resolve(activity, R.string.app_name)).toString()
        checkBoxView.findViewById<TextView>(R.id.locationWarningTextView).setText(warning)
        var pressed = false
        // Set before show() and cleared in onBackgroundWarningDismissed. There is no cancel
        // listener, so a back press reaches the dismiss listener with pressed still false.
        isBackgroundDisclosureShowing.set(true)
        AlertDialog.Builder(activity).setView(checkBoxView).setPositiveButton(R.string.accept) { _, _ ->
            pressed = true
        }
            .setNegativeButton(R.string.cancel) { _, _ ->
                pressed = false
            }.setOnDismissListener  { dialog ->
                onBackgroundWarningDismissed(this, pressed, dialog)
            }.create().show()
    }

    /**
     * Accepting launches the single background request, whose result arrives in
     * onBackgroundPermissionResult. Declining shows showBackgroundLocationDialog. The showing flag
     * is cleared before either step, so a result that asks for the warning again is not blocked.
     */
    private fun onBackgroundWarningDismissed(helper: LocationPermissionsHelper, pressed: Boolean, dialog: DialogInterface)
    {
        dialog.dismiss();
        dialog.cancel();
        helper.isBackgroundDisclosureShowing.set(false)
        if (pressed)
        {
            helper.backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        else
        {
            helper.showBackgroundLocationDialog()
        }
        helper.isBackgroundDisclosureShowing.set(false)
    }

    /**
     * Both flags are set again here, because earlier dialogs may have cleared them while the
     * system request was open.
     */
    private fun onBackgroundPermissionResult(helper: LocationPermissionsHelper, isGranted: Boolean)
    {
        helper.foregroundInProcess.setFlag(true)
        helper.backgroundInProcess.setFlag(true)

        // Both classifications require foreground location to be held. They differ only in whether
        // the system still offers a rationale. For example, after one denial the rationale is
        // offered, so firstDenied is true. After a further denial it is not, so permanentlyDenied
        // is true.
        val firstDenied: Boolean = helper::activity.isInitialized &&
                helper.activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                PermissionChecks.hasLocation(helper.activity)
        val permanentlyDenied: Boolean = helper::activity.isInitialized &&
                !helper.activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                PermissionChecks.hasLocation(helper.activity)

        // On a grant the flow ends and never-remind-background is reset to false.
        if (isGranted) {
            helper.finishWithoutPermissions()
            helper.setNeverRemindBackground(false)
        } else {
            if (firstDenied) {
                if (!helper.isBackgroundDisclosureShowing.get()) {
                    helper.showBackgroundLocationWarning("requestBackgroundPermissionLauncher")
                }
            } else {
                // Above API 29, a permanent denial leads to the disclosure with a settings button,
                // but only while background is still missing. On API 29 and below, any denial that
                // is not a first denial goes straight to the disclosure.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && permanentlyDenied) {
                    if (!PermissionChecks.hasBackgroundLocation(helper.activity)) {
                        helper.showBackgroundDisclosure("requestBackgroundPermissionLauncher")
                    }
                } else {
                    helper.showBackgroundDisclosure("requestBackgroundPermissionLauncher")
                }
            }
        }
    }

    /**
     * Sets the background flag before any dialog, so requestPermissions is blocked until a handler
     * clears it.
     */
    private fun requestBackgroundLocation() {
        if (!::activity.isInitialized) {
            return
        }

        if (hasBackgroundLocation()) {
            // Background location is already granted
            doNext()
            return
        }

        backgroundInProcess.setFlag(true)

        // Above API 29, no rationale for background location is treated as permanent denial, and
        // the user is sent to the settings warning instead of a request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val isDeniedPermanently = !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

            if (isDeniedPermanently) {
                showBackgroundWarningSettings()
                return
            }
        }

        val shouldShowBackgroundLocationRationale =
            activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        // isFirstBackgroundRequest runs only when no rationale is due, because || short-circuits,
        // so the first-time marker is used up only on that path. For example, on API 29 the first
        // call shows the warning, and later calls without a rationale launch the request directly.
        if (shouldShowBackgroundLocationRationale || isFirstBackgroundRequest()) {
            showBackgroundLocationWarning("requestBackgroundLocationPermission")
        } else {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /**
     * registerForActivityResult must run before the caller reaches STARTED, so this helper has to
     * be built early, for example as a field or in onCreate. Kotlin runs both launcher
     * initializers during construction.
     */
    private val backgroundPermissionLauncher: ActivityResultLauncher<String> =
        activityResultCaller.registerForActivityResult(RequestPermission()) { isGranted ->
            this.onBackgroundPermissionResult(this,isGranted)
        }

    private fun onForegroundPermissionResult(helper: LocationPermissionsHelper, permissions: Map<String, Boolean>)
    {

        // Only the foreground flag is set. The background flag is left to the stage that follows.
        helper.foregroundInProcess.setFlag(true)

        var deniedPermission: Map.Entry<String, Boolean>? = null
        val filtered: MutableList<Map.Entry<String, Boolean>> = ArrayList()

        for (entry in permissions.entries) {
            if (entry.value == false) {
                filtered.add(entry)
            }
        }

        // An empty result map means the request was interrupted, so the flow ends without a grant.
        if (permissions.isEmpty()) {
            helper.finishWithoutPermissions()
            return
        }

        // A denied entry that still has a rationale gets the rationale dialog again. If no denied
        // entry has one, the denied dialog with a settings button appears. For example, when fine
        // is denied and coarse granted, and fine still has a rationale, the rationale is shown.
        if (filtered.isNotEmpty()) {
            for (deniedPerm in filtered) {
                if (helper.activity.shouldShowRequestPermissionRationale(deniedPerm.key)) {
                    deniedPermission = deniedPerm
                    break
                }
            }

            if (deniedPermission != null) {
                helper.showForegroundRationale("requestForegroundPermissionLauncher")
            } else {
                helper.showForegroundDeniedDialog("requestForegroundPermissionLauncher")
            }
        } else {
            // Nothing was denied, so the grant is reported and the flow goes on to the background
            // stage.
            helper.setNeverRemindForeground(false)
            helper.notifyGranted()
            helper.checkAndRequestPermissions("requestForegroundPermissionLauncher")
        }
    }

    private fun requestForegroundLocation()
    {
        // Starting a foreground request clears any stored never-remind-background choice.
        setNeverRemindBackground(false)

        val fgPerm = Manifest.permission.ACCESS_FINE_LOCATION;
        val cgPerm = Manifest.permission.ACCESS_COARSE_LOCATION;
        val shouldShowFgRationale = activity.shouldShowRequestPermissionRationale(fgPerm)
        val shouldShowCgRationale = activity.shouldShowRequestPermissionRationale(cgPerm)

        // A rationale for either permission, or the first request ever, shows the custom rationale
        // first. Because of the short-circuit, the first-time marker is used up only when neither
        // rationale applies.
        if (shouldShowFgRationale || shouldShowCgRationale || isFirstForegroundRequest())
        {
            showForegroundRationale("requestForegroundLocationPermission")
        }
        else
        {
            foregroundPermissionLauncher.launch(arrayOf(fgPerm, cgPerm))
        }
    }

    /**
     * Registered during construction for the same reason as the background launcher. Its result is
     * a map of permission name to grant.
     */
    private val foregroundPermissionLauncher: ActivityResultLauncher<Array<String>> =
        activityResultCaller.registerForActivityResult(RequestMultiplePermissions()) { permissions ->
            this.onForegroundPermissionResult(this, permissions)
        }
    /**
     * Sets both flags. The buttons clear both, and the dismiss listener clears both when the dialog
     * closes without a button.
     */
    private fun showBackgroundDisclosure(from: String)
    {
        foregroundInProcess.setFlag(true);
        backgroundInProcess.setFlag(true);
        if (hasBackgroundLocation())
        {
            backgroundInProcess.setFlag(false);
            doNext();
            return
        }

        // Remind sits on the positive button and stop-reminding on the negative one. Neutral opens
        // app settings and is colored red after show(). Without a cancel listener, a back press
        // goes only through onDisclosureDismissed.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.locationPermissionTitle)
            .setMessage(R.string.backgroundLocationPermissionNotProvidedDisclosure)
            .setPositiveButton(StringResolver.resolve(activity, R.string.locationPermissionRemind)) { pos, _ ->
                onDisclosureRemindClicked(this, pos, 0)
            }
            .setNegativeButton(StringResolver.resolve(activity, R.string.locationPermissionStopReminding)) { pos, _ ->
                onDisclosureStopRemindingClicked(this, pos, 0)
            }
            .setNeutralButton(StringResolver.resolve(activity, R.string.app_settings)) { pos, _ ->
                onDisclosureSettingsClicked(this, pos, 0)
            }
            .setOnDismissListener { dialog ->
                onDisclosureDismissed(this, dialog)
            }
            .create()

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.RED)
    }

    /**
     * The flags are cleared before the dialog is dismissed, so onDisclosureDismissed finds the
     * foreground flag false and does not call doNext a second time.
     */
    private fun onDisclosureRemindClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        helper.foregroundInProcess.setFlag(false);
        helper.backgroundInProcess.setFlag(false);
        dialog.dismiss()
        helper.doNext()
    }

    /**
     * Stores never-remind-background as true and ends the flow with doNext.
     */
    private fun onDisclosureStopRemindingClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.foregroundInProcess.setFlag(false);
        helper.backgroundInProcess.setFlag(false);
        helper.setNeverRemindBackground(true)
        helper.doNext()
    }

    /**
     * Clears both flags and opens app settings without calling doNext.
     */
    private fun onDisclosureSettingsClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.foregroundInProcess.setFlag(false);
        helper.backgroundInProcess.setFlag(false);
        helper.openAppDetailsSettings()
    }

    private fun onDisclosureDismissed(helper: LocationPermissionsHelper, dialog: DialogInterface)
    {
        // Runs after every close, including after the button handlers. When no button cleared the
        // foreground flag, the flow ends here.
        if (helper.foregroundInProcess.getFlag()) {
            helper.foregroundInProcess.setFlag(false);
            helper.doNext()
        }
        // The background flag is cleared on every close, whichever path ran.
        helper.backgroundInProcess.setFlag(false);
    }

    /**
     * Shown above API 29 when background location counts as permanently denied. Its positive
     * button opens app settings and is colored red after show().
     */
    private fun showBackgroundWarningSettings()
    {
        if (!::activity.isInitialized) {
            return
        }

        // Set before the dialog is shown. Each button handler clears it, which tells
        // onWarningDismissed that a button has already taken over.
        isLocationWarningShowing.set(true)
        val checkBoxView: View = activity.layoutInflater.inflate(R.layout.location_warning, null)
        val warningText = StringResolver.resolve(
            activity,
            R.string.prominentLocationWarningBackground,
            StringResolver.resolve(activity, R.string.app_name)
        )
        checkBoxView.findViewById<TextView>(R.id.locationWarningTextView).setText(warningText)
        AlertDialog.Builder(activity)
            .setView(checkBoxView)
            .setPositiveButton(R.string.app_settings) { dlg, which ->
                onWarningSettingsClicked(this, dlg, which)
            }
            .setNegativeButton(R.string.cancel) { dlg, which ->
                onWarningCancelClicked(this, dlg, which)
            }
            .setOnDismissListener { dialog ->
                onWarningDismissed(this, dialog)
            }
            .create()
            .also { dialog ->
                dialog.show()
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
            }
    }

    /**
     * Clears the warning marker and both flags, then opens app settings. Because the marker is
     * cleared, the dismiss listener does not end the flow.
     */
    private fun onWarningSettingsClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        helper.isLocationWarningShowing.set(false)
        helper.foregroundInProcess.setFlag(false)
        helper.backgroundInProcess.setFlag(false)
        dialog.dismiss()
        helper.openAppDetailsSettings()

    }

    /**
     * Hands over to the background reminder dialog, whose dismiss listener ends the flow.
     */
    private fun onWarningCancelClicked(helper: LocationPermissionsHelper, dialog: DialogInterface, which : Int)
    {
        dialog.dismiss()
        helper.isLocationWarningShowing.set(false)
        if (!helper.hasBackgroundLocation())
        {
            helper.showBackgroundLocationDialog()
        }
    }

    private fun onWarningDismissed(helper: LocationPermissionsHelper, dialog: DialogInterface)
    {
        // The marker is still true only when the dialog closed without a button, such as on a back
        // press, and in that case the flow ends here.
        if (helper.isLocationWarningShowing.get()) {
            helper.finishWithoutPermissions()
        }
        helper.isLocationWarningShowing.set(false)
    }

}
