/*
 * Shows a communication status screen made of stacked rows, each drawn from a Descriptor whose
 * lambdas are evaluated again every time the row is refreshed. onCreateView inflates the upload
 * and internet rows, and, when AppVersionInfo.isSnapPackage holds, a version row once the version
 * repository reports ready; all rows are kept in lines by kind. A row's button runs its suspend
 * action through launchOnMain. The push test registers a listener with the push dispatcher, writes
 * a wakeup call and waits up to 20 seconds for that listener to complete pushWaitJob. Network
 * up/down events refresh every row, and onDestroyView cancels the wait and removes both listeners.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.version.repo.VersionRepo
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.communication.ConnectivityStatus
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.pushnotifications.GenericPushPayload
import com.calvelia.nfresponder.apis.model.pushnotifications.MessagePayload2
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushListener
import com.calvelia.nfresponder.apis.model.pushnotifications.PushDispatcher
import com.calvelia.nfresponder.apis.model.pushnotifications.WakeupCallRepository
import com.calvelia.nfresponder.apis.model.pushnotifications.firebase.FirebaseManager
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.coroutines.launchOnMain

import zs.AppVersionInfo
import util2.localizedString
import time.elapsedSince

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumMap
import java.util.Locale

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CommunicationSettingsFragment : MusSubFragment(), KoinComponent {
    /**
     * Kept so onDestroyView can unregister the same listener from the same model instance that
     * onCreateView registered it with.
     */
    private var model: MusScreensModel? = null

    companion object {
        private const val LOG_TAG = "CommunicationSettingsFragment"
    }

    /**
     * Keys of the lines map, so each kind holds at most one row.
     */
    private enum class LineKind {
        PUSH, UPLOAD, VERSION, INTERNET, CELLULAR_DATA
    }

    /**
     * An empty string for SERVER_REACHABLE or UNKNOWN makes setupView hide the second line.
     */
    private fun communicationTip(): String =
        when(CommunicationMonitor.connectivityStatus) {
            ConnectivityStatus.NO_WEB -> str(R.string.enableWifi)
            ConnectivityStatus.INTERNET_REACHABLE -> str(R.string.serverErrorConnectionTip)
            ConnectivityStatus.SERVER_REACHABLE -> ""
            ConnectivityStatus.UNKNOWN -> ""
        }

    /**
     * The URI is the localized store prefix followed by the package name, and setPackage limits
     * the intent to the store app; when no activity can handle it, the exception is caught and
     * nothing is shown.
     */
    private fun onVersionUpdate() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(localizedString(R.string.googlePlay) + "com.calvelia.nfresponder.apis")
        i.setPackage("com.android.vending")
        try {
            startActivity(i)
        } catch (anfe: ActivityNotFoundException) {
        }
    }

    /**
     * NONE hides the row's status icon; the other values each select a drawable in setupView.
     */
    private enum class HealthIndicator {
        NONE,
        OKAY,
        NOT_SURE,
        ERROR
    }

    /**
     * Text and health are lambdas so every refresh reads current state; resource ids of zero or
     * below mean the icon or button is hidden.
     */
    private class Descriptor(
        val bulkSubject: () -> String,
        val bulkSubjectIcon: Int,
        val healthIndicator: () -> HealthIndicator,
        val secondLineText: () -> String?,
        val buttonText: Int,
        val onClick: (suspend () -> Unit)? = null
    )

    /**
     * Looks up the child views of one inflated row once, so refreshes reuse them.
     */
    private class LineHolder(root: View) {
        val textView: TextView = root.findViewById(R.id.musCommLineTitle)
        val titleIcon: ImageView = root.findViewById(R.id.musCommLineTitleImage)
        val button: Button = root.findViewById(R.id.musCommButton)
        val secLine: TextView = root.findViewById(R.id.musCommSecondLineText)
        val lineHealthIndicator: ImageView = root.findViewById(R.id.musCommSecondLineExclamation)
        val musProgress: ProgressBar = root.findViewById(R.id.musCommLineProgress)

        /**
         * Shows the spinner and makes it indeterminate together, and hides it when cleared.
         */
        var busy: Boolean = false
            set(value) {
                field = value
                musProgress.visibility = if(value) View.VISIBLE else View.GONE
                musProgress.isIndeterminate = value
            }
    }

    /**
     * Refresh goes through the supplied lambda, so createBulk decides how a row is redrawn.
     */
    private data class Line(
        val lineHolder: LineHolder,
        val descriptor: Descriptor,
        private val refreshLambda: (Line)->Unit
    ) {
        fun refresh() {
            refreshLambda(this)
        }
    }

    /**
     * Skips the update when the fragment is not attached. Each part is shown only when it has
     * content, so an empty subject, a null or empty second line, or an icon or button id of -1
     * sets that view to GONE.
     */
    private fun setupView(holder: LineHolder, descriptor: Descriptor) {
        if(!isAdded) return
        val subject =  descriptor.bulkSubject()
        if(subject.length > 0) {
            holder.textView.visibility = View.VISIBLE
            holder.textView.text = subject
        } else
            holder.textView.visibility = View.GONE
        if(descriptor.bulkSubjectIcon>0) {
            holder.titleIcon.visibility = View.VISIBLE
            holder.titleIcon.setImageResource(descriptor.bulkSubjectIcon)
        } else {
            holder.titleIcon.visibility = View.GONE
        }
        if(descriptor.buttonText>0) {
            holder.button.visibility = View.VISIBLE
            holder.button.text = str(descriptor.buttonText)
            // The listener is set again on each refresh; a null onClick leaves a button that does
            // nothing.
            holder.button.setOnClickListener {
                launchOnMain {
                    descriptor.onClick?.invoke()
                }
            }
        } else
            holder.button.visibility = View.GONE
        val sl = descriptor.secondLineText()
        if(sl !=null &&sl.length>0) {
            holder.secLine.visibility = View.VISIBLE
            holder.secLine.text = sl
        } else
            holder.secLine.visibility = View.GONE
        val hi = descriptor.healthIndicator()
        // NONE still sets a drawable but leaves it GONE.
        val(visibility_, resId) =  when(hi){
            HealthIndicator.NONE ->            View.GONE to R.drawable.ic_okay_v
            HealthIndicator.OKAY ->          View.VISIBLE to R.drawable.ic_okay_v
            HealthIndicator.NOT_SURE ->    View.VISIBLE to R.drawable.ic_question_circle_regular
            HealthIndicator.ERROR ->        View.VISIBLE to R.drawable.ic_red_circle_with_exclamation
        }
        holder.lineHealthIndicator.visibility = visibility_
        holder.lineHealthIndicator.setImageResource(resId)
    }

    /**
     * Inflates without attaching, then adds the row with full width, so rows appear in the order
     * createBulk is called; the first refresh fills the row right away.
     */
    private fun createBulk(inflater: LayoutInflater, parent: ViewGroup, desc: Descriptor): Line {
        val res = R.layout.one_comm_mus_line_layout
        val view = inflater.inflate(res, parent, false)
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val line = Line(LineHolder(view), desc) {
            setupView(it.lineHolder, it.descriptor)
        }
        line.refresh()
        return line
    }

    private fun formatTime(timeStamp: Long) =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeStamp))

    /**
     * Shows the neverYet text when the last push is past the pushNeverSucceeded limit, else the
     * time as HH:mm.
     */
    private fun lastPushTime(): String {
        val timeStamp = CommunicationMonitor.lastCommunicationTime
        return if (pushNeverSucceeded(timeStamp))
            str(R.string.neverYet)
            else
            formatTime(timeStamp)
    }


    /**
     * No never-check here, so any timestamp is shown as HH:mm with no date.
     */
    private fun lastSuccessTime() = formatTime(CommunicationMonitor.lastPingTimestamp)

    /**
     * Checks run in order and the first match wins; thresholds are milliseconds. Example: a push 2
     * hours ago is 7,200,000, below 604,800,000 (7 days) but above 3,600,000, so NOT_SURE; an
     * elapsed value of zero or less also gives NOT_SURE.
     */
    private fun pushHealth(): HealthIndicator {
        return when{
            pushNeverSucceeded() -> HealthIndicator.ERROR
            CommunicationMonitor.connectivityStatus == ConnectivityStatus.NO_WEB -> HealthIndicator.ERROR
            elapsedSince(CommunicationMonitor.lastCommunicationTime) > 7 * 24 * 3600 * 1000 -> HealthIndicator.ERROR
            elapsedSince(CommunicationMonitor.lastCommunicationTime) > 3600 * 1000        -> HealthIndicator.NOT_SURE
            elapsedSince(CommunicationMonitor.lastCommunicationTime) > 0                  -> HealthIndicator.OKAY
            else -> HealthIndicator.NOT_SURE
        }
    }

    /**
     * Only SERVER_REACHABLE counts as OKAY; UNKNOWN and INTERNET_REACHABLE give NONE, which hides
     * the icon.
     */
    private fun networkingHealth() =
        if(CommunicationMonitor.connectivityStatus == ConnectivityStatus.SERVER_REACHABLE )
            HealthIndicator.OKAY
        else if(CommunicationMonitor.connectivityStatus == ConnectivityStatus.NO_WEB)
            HealthIndicator.ERROR
        else
            HealthIndicator.NONE

    /**
     * EnumMap iterates in enum order, not insertion order.
     */
    private val lines = EnumMap<LineKind, Line>(LineKind::class.java)

    /**
     * Clears the spinner and redraws each given row; kinds with no row are skipped.
     */
    private fun updateLinesAfterAnswer(vararg whichOnes: LineKind) {
        for(lk in whichOnes) {
            lines[lk]?.let {line ->
                line.lineHolder.busy = false
                line.refresh()
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference so the dispatcher's listener list does not keep a
     * destroyed fragment reachable.
     */
    private class PNotificationCallback(
        val weakThis: WeakReference<CommunicationSettingsFragment>,
        val registrar: PushDispatcher
    ) : PushListener {

        /**
         * Removes itself after the first push, so one test waits for one push; completing with
         * true ends the await in onTestPush.
         */
        private fun handlePush() {
            weakThis.get()?.updateLinesAfterAnswer(LineKind.PUSH, LineKind.UPLOAD)
            registrar.removeListener(this)
            weakThis.get()?.pushWaitJob?.complete(true)
        }

        override fun onPush(context: Context, mmisCode: Int, pnData: PNData) {
            handlePush()
        }

        override fun onPush(context: Context, pnGenPayload: GenericPushPayload) {
            handlePush()
        }
    }

    /**
     * Replaced on each push test; completed with true by the callback, with false on send failure,
     * and cancelled on destroy.
     */
    private var pushWaitJob: CompletableDeferred<Boolean>? = null

    // A last push older than 52 weeks counts as never received
    private fun pushNeverSucceeded(lastPush: Long = CommunicationMonitor.lastCommunicationTime) =
        elapsedSince(lastPush) > 364 * 24 * 3600 * 1000L

    /**
     * Fetched by name from CallbackRegistry on first use.
     */
    private val pushNotificationsRegistrar: PushDispatcher by lazy {
        CallbackRegistry.getInstance().getOrCreate("PushNotificationRegistrar", PushDispatcher::class.java) as PushDispatcher
    }

    /**
     * One lazy instance, so addListener and removeListener always receive the same object.
     */
    private val pushNotificationCallback: PNotificationCallback by lazy {
        PNotificationCallback(WeakReference(this), pushNotificationsRegistrar)
    }

    /**
     * Returns without doing anything when the fragment has no activity or no PUSH row.
     */
    private suspend fun onTestPush() {
        val ctx = activity ?: return
        val line = lines[LineKind.PUSH] ?: return
        line.lineHolder.run {
            pushNotificationsRegistrar.addListener(pushNotificationCallback)
            busy = true
            // When no push has arrived within the limit, FirebaseManager.suspendedSend is awaited
            // before the test call.
            if(pushNeverSucceeded()) {
                val fm = FirebaseManager(ctx)
                fm.suspendedSend()
            }
            // Cancels any earlier wait so it cannot be completed by this test's push.
            pushWaitJob?.cancel()
            pushWaitJob = CompletableDeferred()
            // The repository call runs on Dispatchers.Default, off the main thread.
            val outcome = withContext(Dispatchers.Default) {
                WakeupCallRepository.upsertWakeupCall(Date(), MessagePayload2().withPurpose("TESTING"), "Push")
            }
            // Completing with false makes the await below return at once instead of running to the
            // timeout.
            if(!outcome.isSuccessful()) {
                pushWaitJob?.complete(false)
                showErrorMessage(R.string.failed_to_send)
            }
            // null means no push arrived before the timeout
            val res2 = withTimeoutOrNull(20000) {
                try {
                    pushWaitJob?.await()
                } catch(ce: Exception) {
                    false
                }
            }
            if(res2 == null) {
                showErrorMessage(R.string.didNotGetPushByTimeout)
            }
            // Cleared on every path that reaches this point, whether the push arrived, failed or
            // timed out.
            busy = false
        }
    }

    /**
     * Does nothing when the fragment has no activity; OK just closes the dialog.
     */
    private fun showErrorMessage(messageRes: Int) {
        val ctx = activity ?: return
        AlertDialog.Builder(ctx)
            .setTitle(str(R.string.error))
            .setMessage(str(messageRes))
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    /**
     * Cancelling the deferred ends any pending wait in onTestPush; the network and push listeners
     * are removed so they stop calling into this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pushWaitJob?.cancel()
        model?.run {
            unregister(MusScreensModel.Event.NETWORK_IS_UP, onNetworkChange)
            unregister(MusScreensModel.Event.NETWORK_IS_DOWN, onNetworkChange)
        }
        pushNotificationsRegistrar.removeListener(pushNotificationCallback)
    }

    /**
     * The keep-alive runs off the main thread. The spinner is cleared either way, but the row is
     * redrawn only when the send returns true.
     */
    private suspend fun onTestSend() {
        lines[LineKind.UPLOAD]?.lineHolder?.busy = true
        val res = withContext(Dispatchers.Default) {
            CommunicationMonitor.sendKeepAlive(
                CommunicationMonitor.KeepAliveReason.APP
            )
        }
        lines[LineKind.UPLOAD]?.lineHolder?.busy = false
        if(res)
            updateLinesAfterAnswer(LineKind.UPLOAD)
    }

    /**
     * Joins the localized label and currentVersion with a space.
     */
    private fun versionName() = localizedString(R.string.appVersion) + " " + currentVersion

    /**
     * One instance, registered for both network events, so the same object can be unregistered.
     */
    private val onNetworkChange = OnNetworkChange()

    private inner class OnNetworkChange : MusScreensModel.StateChangeListener {
        override fun onStateChange(event: MusScreensModel.Event, resultSuccessful: Boolean) {
            // Refreshing touches views, so it is moved to the main thread.
            launchOnMain {
                lines.forEach { (_: LineKind, u: Line) ->
                    u.refresh()
                }
            }
        }
    }

    /**
     * Injected lazily, but read in the currentVersion initializer, so the Koin container must be
     * ready before the fragment is constructed.
     */
    private val versionRepo: VersionRepo by inject()

    private val currentVersion = versionRepo.parseVersion("6.5.0.23")

    /**
     * Checks the latest version first, so a version that is at or above latest reads as up to date
     * even when it is also at or below lowest.
     */
    private fun versionConclusion() =
        if(currentVersion >= versionRepo.latestVersion)
            localizedString(R.string.versionUpToDate)
        else if(currentVersion <= versionRepo.lowestVersion)
            localizedString(R.string.versionOutdated)
        else
            localizedString(R.string.versionUpdateAvailable)

    /**
     * Both older cases give the update label; -1 at or above latest makes setupView hide the
     * button.
     */
    private fun versionButtonText() =
        if(currentVersion <= versionRepo.lowestVersion)
            R.string.versionButtonUpdate
        else if(currentVersion < versionRepo.latestVersion)
            R.string.versionButtonUpdate
        else
            -1

    /**
     * Versions between lowest and latest give NONE, which hides the status icon.
     */
    private fun versionHealth() =
        if(currentVersion >= versionRepo.latestVersion)
            HealthIndicator.OKAY
        else if(currentVersion <= versionRepo.lowestVersion)
            HealthIndicator.ERROR
        else
            HealthIndicator.NONE

    /**
     * Returns no view when the fragment has no activity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = activity ?: return null
        val res = R.layout.communication_settings_layout
        val view = inflater.inflate(res, container, false) as ViewGroup
        lines[LineKind.UPLOAD] = createBulk(inflater, view, Descriptor(
            { str(R.string.commCurtainLastSend) },
            R.drawable.ic_mus_comm,
            ::networkingHealth,
            ::lastSuccessTime,
            R.string.commCurtainTest, ::onTestSend
        ))

        lines[LineKind.INTERNET] = createBulk(inflater, view, Descriptor(
            { str(if(MusScreensModel.getInstance(ctx).networkIsHealthy()) R.string.internetOk else R.string.noInternet) },
            -1,
            { HealthIndicator.NONE },
            ::communicationTip,
            -1
        ))

        // The row is created on the first true readiness value; later true values only refresh it
        // through versionLine. The button label is computed once here, because Descriptor stores
        // it as an Int.
        if(AppVersionInfo.isSnapPackage(requireContext())) {
            var versionLine: Line? = null
            versionRepo.readyState.observe(viewLifecycleOwner) { ready ->
                if(ready != true) return@observe
                versionLine?.let { it.refresh(); return@observe }
                lines[LineKind.VERSION] = createBulk(
                    inflater, view, Descriptor(
                        ::versionName,
                        -1,
                        ::versionHealth,
                        ::versionConclusion,
                        versionButtonText())
                    { onVersionUpdate() }
                ).also { line ->
                    line.lineHolder.button.setBackgroundResource( if(currentVersion <= versionRepo.lowestVersion)
                        R.drawable.curtain_button_rounded_rect_background_red
                    else
                        R.drawable.curtain_button_rounded_rect_background_blue
                    )
                    versionLine = line
                }
            }
        }

        // The same listener handles both events and refreshes every row.
        model = MusScreensModel.getInstance(ctx).apply {
            register(MusScreensModel.Event.NETWORK_IS_DOWN, onNetworkChange)
            register(MusScreensModel.Event.NETWORK_IS_UP, onNetworkChange)
        }
        return view.also {
            MusScreensModel.bootLog("${CommunicationSettingsFragment::class.java.simpleName} onCreateView")
        }
    }
}
