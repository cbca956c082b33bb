/*
 * Runs startup setup. It restores configuration, checks server reachability and stops with a
 * retriable fault when the server is unreachable. When IncommunicadoManager reports incommunicado,
 * it fetches user details first, then the policy, status and device-registration jobs through a
 * Sequencer. It then starts system state and the panic, location, sound, escort and video
 * components, triggers the keep-alive sequence, may download intersection data and schedules the
 * heartbeat. The aggregator handle is taken before any job runs and committed only after the jobs
 * and system state start.
 */
package com.calvelia.nfresponder.apis.lifecycle.sequences

import alert.sound.AlertSoundManager
import android.content.Context
import app.location3.LocationRequest2
import app.time.hours
import com.calvelia.nfresponder.apis.AppHeartbeatTimerReceiver
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoController
import com.calvelia.nfresponder.apis.features.RepoRegistry
import com.calvelia.nfresponder.apis.features.proximity.intersections.Intersections
import com.calvelia.nfresponder.apis.jsbridge.event_handlers.countdown_panic.CountDownPanicHandler
import com.calvelia.nfresponder.apis.lifecycle.LifeCycleShell
import com.calvelia.nfresponder.apis.model.communication.CommunicationMonitor
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.DeviceUpsertData
import com.calvelia.nfresponder.apis.model.configuration.UpsertAggregator
import com.calvelia.nfresponder.apis.model.configuration.fetchers.DynamicStatusesFetcher
import com.calvelia.nfresponder.apis.model.configuration.fetchers.LocationPolicyFetcher
import com.calvelia.nfresponder.apis.model.configuration.fetchers.UserDetailsFetcher
import com.calvelia.nfresponder.apis.model.mission.IncidentDetailsStore
import com.calvelia.nfresponder.apis.model.mobile_user_state.MusScreensModel
import com.calvelia.nfresponder.apis.model.panic.EscortModel
import com.calvelia.nfresponder.apis.model.panic.PanicModel
import com.calvelia.nfresponder.apis.model.panic.PanicShell
import com.calvelia.nfresponder.apis.model.pushnotifications.firebase.FirebaseManager
import com.calvelia.nfresponder.apis.model.systemstate.AutoOnSceneEngine
import com.calvelia.nfresponder.apis.model.systemstate.IncommunicadoManager
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.ui.notifications.NotificationsWrapper
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkAdaptersManager
import com.calvelia.nfresponder.apis.utils.connectivity.NetworkConnectivityManager
import com.calvelia.nfresponder.apis.utils.coroutines.launchInGlobalScope
import com.calvelia.nfresponder.apis.utils.sequencers.Sequencer
import com.calvelia.nfresponder.apis.utils.threading.JMCoroutines
import kotlinx.coroutines.awaitAll

class SetupSequence constructor(context: Context, type: SequenceType) : Sequence(context, type) {
    suspend override fun executeInternal() {
        ConfigurationStore.restoreAndGet(context)
        NetworkConnectivityManager.getInstance(context)
        NotificationsWrapper.createChannels(context)
        CommunicationMonitor.getOrCreate(context)

        // Wait for a network check; its result is not used, only the connection state afterwards.
        try {
            // Any exception from the ping or its get is swallowed, so the decision rests only on
            // isServerReachable below.
            JMCoroutines.withBlocking {
                CommunicationMonitor.requestPing(5)?.get()
            }
        } catch (t: Exception) {}
        if (!CommunicationMonitor.isServerReachable) {
            // andTerminate is true, so this throws SequenceFaultException and nothing below runs;
            // RETRIABLE signals that a rerun may succeed.
            fail("No network", true, Sequence.FaultPrognosis.RETRIABLE)
        }
        val incommunicado = IncommunicadoManager
        incommunicado.refreshAllowCommunicationOnRoutine(context)
        // BOOT exceptional state is set while configuration is invalid; the same call is repeated
        // after setup so it reflects configuration loaded in between.
        incommunicado.setExceptionalState(IncommunicadoManager.ExceptionalReasons.BOOT, !incommunicado.isConfigurationValid)

        run {
            val aggregator: UpsertAggregator = UpsertAggregator.init()
            // The handle is taken before jobs are queued and is committed further down only when
            // configuration was loaded.
            val aggregatingHandle = aggregator.getOneHandle()
            val needToLoadConfigurationData: Boolean = incommunicado.isIncommunicado(context)
            if (needToLoadConfigurationData) {
                Sequencer("Config", tag)
                    .apply {
                        enqueue("UserDetails") {
                            UserDetailsFetcher().refreshUserDetails(context)
                        }
                        // UserDetails is submitted and awaited alone, so it completes before the
                        // policy, status and registration jobs are queued.
                        submitAll().awaitAll()

                        enqueue("GpsPolicy") {
                            LocationPolicyFetcher(context).fetchGpsPolicy()
                        }
                        enqueue("DynamicStatuses") {
                            DynamicStatusesFetcher(context).fetchDynamicStatuses()
                        }

                        // Each pair is enqueued with its first value as the label and its lambda
                        // as the job; each lambda takes a nullable JobHandle.
                        for (jobAndHandler in UpsertAggregator.listOfJobs(
                            "Firebase" to { handle: UpsertAggregator.JobHandle? ->
                                FirebaseManager(context).send(handle, null)
                            },
                            "Upsert" to { handle: UpsertAggregator.JobHandle? ->
                                DeviceUpsertData().updateDetailsAndDevIdInBackend(context, handle)
                            },
                            "SendMac" to { handle: UpsertAggregator.JobHandle? ->
                                NetworkAdaptersManager.getInstance().collectAndReport(context, handle, true)
                            },
                        )) {
                            enqueue(jobAndHandler.first, jobAndHandler.second)
                        }
                        submitAll().awaitAll()
                        MusScreensModel.getInstance(context)
                    }
            }
            SystemState.getOrCreateInstance().start(context)
            IncidentDetailsStore.registerListeners()
            // A null handle or skipped loading means no commit.
            if (needToLoadConfigurationData && aggregatingHandle != null) {
                aggregatingHandle.commit(tag)
            }
        }

        PanicShell.getOrCreate(context).ensureModel(context)
        LocationRequest2.initialize(context)
        LocationRequest2.create(context).requestUpdate()
        AutoOnSceneEngine.getOrCreate(context)
        AlertSoundManager.getOrCreateInstance().init(context)

        // If getOrCreate returns null, the safe calls skip both abortPanic and findCallCentre.
        PanicModel.getOrCreate(context)?.abortPanic()
        PanicModel.getOrCreate(context)?.findCallCentre()
        // Escort restore runs in a global scope, so executeInternal does not wait for it to
        // finish.
        launchInGlobalScope {
            EscortModel.getOrCreate(context).restoreModel(context)
        }

        VideoController().isInitialising(context)
        CountDownPanicHandler.instance.register(context)

        // Starts the keep-alive sequence from inside this one, through the lifecycle shell.
        LifeCycleShell.getShell().runSequenceWithParams(context, SequenceType.ALARM_CLOCK_KEEP_ALIVE)

        incommunicado.setExceptionalState(IncommunicadoManager.ExceptionalReasons.BOOT, !incommunicado.isConfigurationValid)
        // The intersection download runs only when org configuration flag 251 is set, and it is
        // given a three-hour argument.
        if (ConfigurationStore.getInstance().orgConfigs.flagCheck(251)) {
            Intersections(context).downloadAllData(3.hours)
        }

        RepoRegistry.runCycle()

        // 8 hours in milliseconds
        AppHeartbeatTimerReceiver.scheduleHeartbeat(context, 28800000L)
    }
}
