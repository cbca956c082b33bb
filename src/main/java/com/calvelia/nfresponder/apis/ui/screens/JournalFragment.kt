/*
 * Hosts the local Journal web page and keeps it in step with native events. onViewReady builds the
 * page address from user, organisation, locale, server and a JSON of permission and configuration
 * flags, then subscribes to shutdown checks. Incident changes queue a refresh, which onRefresh
 * turns into JavaScript refresh calls. Video state changes and panic countdown ticks are pushed to
 * the page as JavaScript calls too. The incident and video listeners are registered in onResume
 * and removed in onPause. The countdown subscription is renewed in onViewReady and onResume and
 * dropped in onPause and onDestroyView.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.net.Uri
import android.view.View
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.mission.IncidentChangeRegistrar
import com.calvelia.nfresponder.apis.utils.legacy.VideoJsState
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import app.json2.JsonBuilder
import app.shutdown.ShutdownHandler

class JournalFragment : WebViewFragment() {

    /**
     * Kept as fields so the same instances are given to register in onResume and to unregister in
     * onPause.
     */
    private val incidentListener = IncidentListener()
    private val videoListener = VideoListener()
    private val journalUrlLazy: String by lazy { buildJournalUrl() }

    /**
     * Resolves to the CountDownPanicHandler singleton, the same object onDestroyView uses
     * directly.
     */
    private val countdownHandlerLazy: CountDownPanicHandler by lazy { createCountdownHandler() }
    /**
     * The token returned by subscribe. It is passed back into the next subscribe and to
     * unsubscribe. Empty until the first subscription.
     */
    private var countdownState: String = ""
    /**
     * Shutdown handler token from onViewReady, released in onDestroyView.
     */
    private var subscription: String = ""

    private fun getCountdownHandler() = countdownHandlerLazy
    private fun getJournalUrl() = journalUrlLazy

    private inner class IncidentListener : IncidentChangeRegistrar.OnIncidentChangeListener {
        override fun onIncidentChanged(
            eventType: IncidentChangeRegistrar.Event,
            incidentId: Long,
            statusId: Int
        ) {
            // The event type, incident and status are ignored. Any incident change queues a
            // PUSH_NOTIFICATION refresh.
            enqueueRefresh(RefreshReason.PUSH_NOTIFICATION)
        }
    }

    private inner class VideoListener : VideoStateMachine.VideoStateListener {
        override fun onStateChanged(state: VideoState) {
            // Converts the native state into the number the page's video button expects.
            invokeJs(
                "adjustVideoButtonStatus",
                JsonBuilder().putNumber("videoStreamingState", VideoJsState.toJsInterpretation(state)).getJson()
            )
        }
    }

    private fun startCountdownTicks() {
        val handler = getCountdownHandler()
        // When the fragment is not attached, nothing is subscribed and the previous token is kept.
        val act = activity ?: return
        countdownState = handler.subscribe(
            act,
            { totalSeconds, elapsed, isActive -> postCountdownTick(totalSeconds, elapsed, isActive) },
            countdownState
        )
    }

    override fun onViewReady(fragmentView: View) {
        startCountdownTicks()

        val config = ConfigurationStore.getInstance()

        val builder = Uri.Builder()
        builder.encodedPath(getJournalUrl())

        val resolver = PermissionProfileResolver()
        val orgConfigs = config.orgConfigs
        // Org config 237 turns on the assigned id when its text contains "1": "1" gives true, and
        // a missing value gives false.
        val closedIncidentsFlag = orgConfigs.get(237)
        val showAssignedId = closedIncidentsFlag?.contains("1") == true

        // The initial video state is read from the state machine here. Later changes reach the
        // page through videoListener.
        val configs = JsonBuilder()
            .putBoolean("isReporterPermission", resolver.isRegularReport)
            .putBoolean("isSupervisorPermission", resolver.isSupervisor)
            .putBoolean("isResponderPermission", resolver.isResponder)
            .putBoolean("isDisplayVideoButton", orgConfigs.flagCheck(78))
            .putString("enableVideoStreaming", config.orgConfigs.get(98), true)
            .putNumber(
                "videoStreamingState",
                VideoJsState.toJsInterpretation(VideoStateMachine.getMachine().getState())
            )
            .putString("allowToEditForms", orgConfigs.get(95), true)
            .putBoolean(
                "isAccessToClosedIncidentsPermission",
                resolver.canViewTabsForClosedIncidents()
            )
            .putBoolean(
                "isAllowCancelIncidentFromMobilePermission",
                resolver.isAllowCancelIncidentFromMobilePermission()
            )
            .putBoolean("canViewClosedIncidentsPermission", resolver.isAllowedToViewClosedIncidents())
            .putBoolean(
                "isAllowResponderEditFormIncidentsInAllDoneStatePermission",
                resolver.isAllowResponderEditFormIncidentsInAllDoneStatePermission()
            )
            .putBoolean(
                "isAllowAccessToIncidentLogPermission",
                resolver.isAllowAccessToIncidentLog()
            )
            .putBoolean("isShowAssignedId", showAssignedId)

        // Uri.Builder encodes each value, so the configs JSON is sent URL-encoded in a single
        // query parameter.
        builder.appendQueryParameter("userId", config.getUserId().toString())
        builder.appendQueryParameter("orgId", config.getOrgId().toString())
        builder.appendQueryParameter("app_locale", Localisation.getLocaleTag())
        builder.appendQueryParameter("unitSystem", Localisation.getUnitSystemKey())
        builder.appendQueryParameter("server", config.getServerAuthority())
        builder.appendQueryParameter("region", config.getServerDetails().serverName)
        builder.appendQueryParameter("configs", configs.toString())

        loadUrl(builder.build().toString())

        // The lambda reports true when this fragment is not on top, not in the hierarchy or not
        // active.
        subscription = ShutdownHandler.Companion.instance.subscribe {
            !isOnTop() || !isInHierarchy() || !isActive()
        }
    }

    /**
     * The reason and hint are ignored. Both the journal list and the incident view are refreshed
     * each time.
     */
    override fun onRefresh(reason: RefreshReason, updateHint: RefreshHint?) {
        invokeJs("RefreshJournal", null)
        invokeJs("RefreshIncident", null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ShutdownHandler.instance.unsubscribe(subscription)
        CountDownPanicHandler.instance.unsubscribe(countdownState)
    }

    override fun onPause() {
        super.onPause()
        IncidentChangeRegistrar.unregister(incidentListener)
        VideoStateMachine.unregisterListener(videoListener)
        getCountdownHandler().unsubscribe(countdownState)
    }

    override fun onResume() {
        super.onResume()
        IncidentChangeRegistrar.register(incidentListener)
        VideoStateMachine.registerListener(videoListener)
        startCountdownTicks()
    }

    /**
     * Only elapsed is sent, as "Countdown", together with the active flag.
     */
    private fun postCountdownTick(totalSeconds: Long, elapsed: Long, isActive: Boolean) {
        invokeJs(
            "CountdownSosTick",
            JsonBuilder()
                .putNumber("Countdown", elapsed)
                .putBoolean("IsActive", isActive)
                .getJson()
        )
    }

    private fun buildJournalUrl() = assetUrl("Journal/index.html")

    private fun createCountdownHandler(): CountDownPanicHandler {
        return CountDownPanicHandler.instance
    }
}
