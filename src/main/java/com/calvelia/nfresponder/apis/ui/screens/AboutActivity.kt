/*
 * Shows an about screen with the release name, build label, server zone, user name and last
 * location fix time, all refilled on every resume through setField. Two button handlers,
 * onRefreshConfig and onSendLogReport, disable the tapped view and show the busy indicator until
 * their work reports completion. The refresh path registers a completion listener whose tag is
 * kept in sequenceTag so the callback and onDestroy can unsubscribe it. onStart and onStop report
 * visibility to PermissionState, and a touch with five or more pointers schedules a relaunch and
 * ends the process.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.common.scheduleAlarm
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.lifecycle.ShellService
import com.calvelia.nfresponder.apis.lifecycle.sequences.SequenceType
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import com.calvelia.nfresponder.apis.utils.logcat.LogCatCollector

import app.ui.binding.AboutBinding
import time.elapsedSince
import app.location3.LocationRequest2
import permissions.PermissionState
import zs.AppVersionInfo
import util2.resolveString

import java.text.DateFormat
import java.text.Format
import java.util.Locale

import kotlinx.coroutines.isActive

//==============================================================================================================================
class AboutActivity : Activity()
{
    //------------------------------------------------------------------------------------------------------------------------
    companion object AboutLauncher
    {
        //--------------------------------------------------------------------------------------------------------------------
        fun launch (context: Context) =
            context.startActivity (Intent (context, AboutActivity::class.java))
    }


    //------------------------------------------------------------------------------------------------------------------------
    private lateinit var binding: AboutBinding
    /**
     * Written only from the result of addCompletionListener, so it stays empty until the first
     * refresh and then holds the tag of the latest one.
     */
    var  sequenceTag = ""
        private set


    //------------------------------------------------------------------------------------------------------------------------
    private fun setField (fieldTextView: Int, fieldLabelResource: Int, fieldValue: String?)
    {
        // The field's view is hidden when the value is null or blank, and otherwise shows either
        // "Label: value" or the value alone.
        val resolvedValue = findViewById<TextView> (fieldTextView)

        resolvedValue.visibility = if (fieldValue.orEmpty().isBlank () == false) View.VISIBLE else View.GONE

        // For a blank value the text is still filled with the dashes string, but the view is
        // already GONE, so nothing shows.
        val value = if (fieldValue.orEmpty ().isBlank () == false) fieldValue else resolveString (this, R.string.threeDashes)

        // A label id of 0 or less skips the prefix; for example, the location time field passes 0
        // and shows only the formatted time.
        if (fieldLabelResource > 0)
           resolvedValue.text = "${resolveString (this, fieldLabelResource)}: $value"
        else
           resolvedValue.text = value
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun attachBaseContext (base: Context?) =
        super.attachBaseContext (com.applanga.android.Applanga.v (base))


    //------------------------------------------------------------------------------------------------------------------------
    override fun getResources (): Resources =
        application?.resources ?: super.getResources ()


    //------------------------------------------------------------------------------------------------------------------------
    override fun onCreate (savedInstanceState: Bundle?)
    {
        super.onCreate (savedInstanceState)

        // binding is lateinit, so it must be inflated here before onPause or any button handler
        // touches it, or they would throw.
        binding = AboutBinding.inflate (layoutInflater)

        setContentView (binding.root)
    }


    override fun onCreateView (name: String?, context: Context?, attrs: AttributeSet?): View?
    {
        com.applanga.android.Applanga.g (name, context, attrs)

        return super.onCreateView (name, context, attrs)
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onPause ()
    {
        super.onPause ()

        // Only the indicator is hidden; a button disabled by a handler stays disabled until that
        // handler's callback runs.
        binding.aboutBusy.visibility = View.GONE
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onDestroy ()
    {
        super.onDestroy ()

        // This runs on every destroy, even when no refresh was started, in which case sequenceTag is
        // still empty.
        LifeCycleShell.getShell().stateListeners.unsubscribe (sequenceTag)
    }


    //------------------------------------------------------------------------------------------------------------------------
    fun onRefreshConfig (view: View)
    {
        // Disabling the button stops repeated taps from registering more listeners and sending
        // more refresh requests while one is running.
        view.isEnabled = false
        binding.aboutBusy.visibility = View.VISIBLE

        // sequenceTag is assigned when startSequence returns; the completion callback and onDestroy
        // both read it from the field.
        sequenceTag = LifeCycleShell.addCompletionListener (SequenceType.REFRESH_CONFIG) {

            launchOnMain {

                // The view is only restored while the coroutine is still active; the unsubscribe
                // below runs either way.
                if (isActive)
                {
                    view.isEnabled = true
                    binding.aboutBusy.visibility = View.GONE
                }

                LifeCycleShell.getShell().stateListeners.unsubscribe (sequenceTag)
            }
        }

        // The listener is registered first, so it is already in place when the service is asked to
        // refresh.
        ShellService.startService (this, ShellService.refreshConfigAction)
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onResume ()
    {
        super.onResume ()

        // These fields are rebuilt on every resume, so values changed while the screen was away
        // show up on return.
        setField (R.id.aboutReleaseName, R.string.releaseName, AppVersionInfo.getVersionName())
        findViewById<TextView> (R.id.aboutBuildName).text = "(2026-06-18 14:39:45.046466)"

        val configuredDetails = ConfigurationStore.getInstance()
        val userDetails       = configuredDetails.userDetails
        val dateTimeFormat: Format = DateFormat.getDateTimeInstance (DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault ())
        // The time shown as the last location sent is the latest fix time in a fresh state
        // snapshot.
        val currentTimestamp  = LocationRequest2.create (this).getStateSnapshot ().latestFixTimeStamp

        // 31449600000 ms = 52 weeks
        val lastFetchTime = if (currentTimestamp.elapsedSince () < 31449600000L)
                                // A fix taken two days ago is under the limit and is formatted as
                                // a medium date and time in the default locale; anything older
                                // shows dashes.
                                dateTimeFormat.format (currentTimestamp)
                            else
                                resolveString (this, R.string.threeDashes)

        val uri = configuredDetails.getServerDetails().uri
        // The authority is the host plus any port taken from the server URI; a null URI shows
        // "-N/A-".
        val serverZone = uri?.authority ?: "-N/A-"

        binding.aboutLogoView.setBackgroundColor (if (AppVersionInfo.isSnapPackage (this)) Color.BLACK else Color.TRANSPARENT)
        // For a non-snap package null is passed, so setField hides the server field.
        setField (R.id.aboutServerText, R.string.serverZone, if (AppVersionInfo.isSnapPackage (this)) serverZone else null)
        // The built string always has at least the parentheses, so it is never blank and this
        // field is always visible.
        setField (R.id.aboutUserName, R.string.userName, "${Localisation.formatName (userDetails.firstName, userDetails.lastName)} (${userDetails.userName})")
        setField (R.id.aboutLastLocationSentTime, 0, lastFetchTime)
    }


    //------------------------------------------------------------------------------------------------------------------------
    fun onSendLogReport (view: View)
    {
        view.isEnabled = false
        binding.aboutBusy.visibility = View.VISIBLE

        // The lambda is the completion callback that restores the button and hides the indicator
        // once sending ends.
        LogCatCollector.sendLog (this, LogCatCollector.SendLogType.WITH_EMAIL, {

            view.isEnabled = true
            binding.aboutBusy.visibility = View.GONE
        })
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onStart ()
    {
        super.onStart ()

        // This pairs with onActivityStopped in onStop, so PermissionState sees each start and stop
        // of this screen.
        PermissionState.onActivityStarted ()
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onStop ()
    {
        super.onStop ()

        PermissionState.onActivityStopped ()
    }


    //------------------------------------------------------------------------------------------------------------------------
    override fun onTouchEvent (event: MotionEvent?): Boolean
    {
        // A touch with five or more pointers schedules a relaunch of this screen and kills the process
        if ((event?.pointerCount ?: 0) >= 5)
        {
            val nowTime   = System.currentTimeMillis ()
            // The relaunch is set one second after the touch, which leaves time for the process to
            // end first.
            val restartAt = nowTime + 1000L
            val launchIntent = Intent (this, AboutActivity::class.java)
            // NEW_TASK is set because the intent is started later from the alarm and not from a
            // running activity.
            val activityIntent = launchIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated gestures reuse and update one
            // pending intent and do not stack several.
            val restartPendingIntent = PendingIntent.getActivity (this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

            scheduleAlarm (this, restartPendingIntent, restartAt)

            launchOnMain {

                // The kill is queued on the main thread, so it runs after this touch event
                // returns.
                android.os.Process.killProcess (android.os.Process.myPid ())
            }
        }

        // The event still goes to the default handler, including after a relaunch was scheduled.
        return super.onTouchEvent (event)
    }
}
