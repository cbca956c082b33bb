/*
 * Manages one SIP call's push-to-talk floor on top of a media engine. It places, accepts, rejects
 * and ends calls, turns floor requests and releases into DTMF or SIP INFO messages, and starts or
 * stops the audio and video transmitters as the floor is granted or given up. EventBus subscribers
 * receive call state, media state, DTMF, RTCP and active-speaker events for this call, update the
 * shared Call object and route into handleCallState, handlePttResponse and handleActiveSpeaker.
 * Results go out as PttEvent, TransmissionEvent, ConnectionEvent and collector events.
 * Retransmission, open-PTT timeout, hang-up and keep-alive timers run on one shared HandlerThread,
 * and the lock object guards multi-step floor state changes.
 */
package app.calls;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.AccountSettings;
import com.pelberen.sdk.models.ActiveSpeakerNotification;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.TransmissionType;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorReason;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallExtensionsMap;
import com.pelberen.sdk.models.sip.CallState;
import com.pelberen.sdk.models.sip.CallStateReason;
import com.pelberen.sdk.models.sip.CloseReason;
import com.pelberen.sdk.models.sip.ConnectionState;
import com.pelberen.sdk.models.sip.MediaState;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.PttMessage;
import com.pelberen.sdk.models.sip.PttType;
import com.pelberen.sdk.services.voipService.CallHandlerType;

import event.EventCollectorEvent;

import settings.AccountSettingsChangedEvent;
import settings.SettingsChangedEvent;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.helpers.EventBusRegistry;
import app.helpers.SipUri;

import org.pjsip.pjsua2.RtcpStat;
import org.slf4j.LoggerFactory;

import app.sip.SipEventLogger;
import app.sip.SipService;

import app.sip.events.ActiveSpeakerEvent;
import app.sip.events.CallStateEvent;
import app.sip.events.ConnectionEvent;
import app.sip.events.DtmfEvent;
import app.sip.events.FinishCallEvent;
import app.sip.events.InfoMessageEvent;
import app.sip.events.MediaStateEvent;
import app.sip.events.PttEvent;
import app.sip.events.RtcpStatsEvent;
import app.sip.events.TransmissionEvent;

import app.core2.RefreshMessagesUseCase;
import org.greenrobot.eventbus.Subscribe;

/**
 * Abstract base for call handlers. Subclasses supply the public makeCall entry point and can
 * override createCallExtensions; all floor signalling and timer handling lives here.
 */
public abstract class CallHandler {

    private final static String TAG = "CallHandler";
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(TAG);
    /**
     * Header copied from the incoming call into wbCallId. It is added back to the accept, reject
     * and end requests whenever that value is non-empty.
     */
    private static final String WBCALLID = "X-WB-Call-ID";

    /**
     * Replaced as a whole by each SettingsChangedEvent; the default instance is used only until
     * the first such event arrives.
     */
    protected SettingsModel settingsModel = new SettingsModel();
    /**
     * In the call-wrapping constructor this is remoteId with the "_vid" text removed. It is the
     * identity used in PttEvents, collector events and logs.
     */
    protected String contactId;
    String remoteId;
    protected String label = "";
    private String wbCallId = "";
    /**
     * Remembered mute request. It is reapplied when the call reaches Connected, because muteCall
     * only reaches the engine on a connected call.
     */
    private boolean muted;
    protected boolean conference;
    protected boolean multiSpeakerCall;
    private boolean videoMode;
    private boolean emergency;
    /**
     * When false, openPtt and closePtt skip the floor exchange and just start or stop the
     * transmitters, and incoming DtmfEvents are swallowed.
     */
    private boolean pttManaged = true;
    /**
     * Checked only by startNoActivityTimer: when false, no new hang-up timer is armed, but a timer
     * that is already posted keeps running.
     */
    private boolean noActivityEnabled = true;
    private boolean mediaDisabled = false;
    /**
     * Set by onPoorConnection and cleared by checkRtcpStats after a run of good reports, so each
     * connection event is posted once per change.
     */
    private boolean poorConnection;
    private CallHandlerType handlerType;

    private SipService mediaEngine;
    protected SipEventLogger callLogger;
    protected Context context;
    private PttAcceptor acceptor;

    protected Call call;
    private AccountSettings accountSettings;
    private int recordingType;
    private PttState lastPttState = PttState.None;
    /**
     * Selects how sendDtmf signals: RTP telephone events for DTMF, SIP INFO otherwise. It switches
     * to SIP_INFO when the remote agent reports itself as webapp.
     */
    private PttType pttType = PttType.DTMF;
    /**
     * Refreshed by every RTCP report and by every keep-alive DTMF. watchActiveSpeaker treats a gap
     * of more than 10500 ms as lost keep-alives.
     */
    private Date lastKeepAliveTime;

    /**
     * Taken from the X-Priority or X-Group-Priority header, 1 by default, and passed to the
     * acceptor when it judges remote floor requests.
     */
    private int priority = 1;
    /**
     * Static, so every handler shares one timer thread. The first constructed instance starts it
     * and later instances reuse its looper.
     */
    private static final HandlerThread timerThread = new HandlerThread("SdkCallHandlerTiemr-Thread");
    /**
     * All four handlers wrap the same looper, so tasks posted on any of them run one at a time on
     * the timer thread.
     */
    private final Handler noActivityHandler;
    private final Handler callbackHandler;
    private final Handler closeHandler;
    private final Handler mainHandler;
    /**
     * Each Runnable field keeps the last posted task so it can be removed later; a new post first
     * removes the task it replaces.
     */
    private Runnable pendingTask;
    private Runnable activeSpeakerTask;
    /**
     * retransmitDtmf re-posts whatever this field holds, so removing it and setting it to null
     * ends the retransmission chain.
     */
    private Runnable dtmfRetransmitTask;
    private Runnable openPttTimeoutTask;
    /**
     * Shared by scheduleCheckPttState and scheduleMediaClose, so arming either one cancels
     * whatever the other had pending.
     */
    private Runnable checkTask;
    /**
     * Milliseconds of inactivity before hang-up. 0 means unset; it is filled from settings, or
     * from X-Session-Duration plus 2000 ms.
     */
    private long sessionTimeout = 0;
    /**
     * Time allowed for a floor request to be answered. closePtt shrinks it by the time already
     * spent, and handlePttResponse resets it from settings.
     */
    private long openPttTimeoutMs;
    /**
     * Static and rewritten on every RTCP check. It is compared with the packets lost between two
     * reports: 5 in video mode, 25 otherwise.
     */
    private static int rtcpLossThresholdNormal = 25;
    private String activeSpeakerId;
    private String activeSpeakerName;
    /**
     * Set from a matching SIP INFO message, and set to null once a reply to our floor request is
     * handled.
     */
    private String infoMessageHandle = "";
    private boolean videoTransmitting;
    /**
     * Marks a floor request made before the call connected. On Connected either the request is
     * sent, or media opens at once if the answer already granted it.
     */
    private boolean earlyPtt;
    /**
     * Set while an early request waits for Connected. It lets openPtt send the request even though
     * the state already reads Pending.
     */
    private boolean awaitingEstablish;
    private boolean waitingPttResponse;
    /**
     * Outcome of the X-Ptt-Response header on outgoing calls, or of the acceptor on incoming
     * calls; cleared by finishCall.
     */
    private boolean pttAccepted;
    private boolean hasPttResponseHeader;
    private boolean mediaOpened;
    private boolean videoOpened;
    private boolean transmitterBusy;
    private boolean pendingVideo;

    /**
     * Call id and the time at which the floor last became Pending; firePttStateEvent uses it to
     * report slow grants.
     */
    private Pair pendingPttInfo;

    /**
     * Guards floor state reads and writes that span several steps. Call state checks elsewhere use
     * the instance monitor instead.
     */
    private final Object lock = new Object();

    /**
     * Uplink jitter above 500000 microseconds (half a second) counts as one missing-uplink sample
     * in detectNoUplink.
     */
    private static int uplinkJitterThresholdUsec = 500000;
    /**
     * Number of consecutive high-jitter samples; any sample at or below the threshold resets it to
     * 0.
     */
    private int noUplinkCount;

    /**
     * Registers for the general and SIP buses before the call-wrapping constructor parses any
     * header.
     */
    public CallHandler(Context context, PttAcceptor acceptor, SipService mediaEngine, SipEventLogger callLogger, CallHandlerType handlerType) {
        this.handlerType = handlerType;
        this.mediaEngine = mediaEngine;
        this.callLogger = callLogger;
        this.context = context;
        this.acceptor = acceptor;

        EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.SIP);

        // The state check lets only the first instance start the shared thread, since starting a
        // Thread twice throws.
        if (timerThread.getState() == Thread.State.NEW)
            timerThread.start();

        // HandlerThread.getLooper waits until the thread has prepared its looper, so these
        // handlers are usable as soon as construction ends.
        noActivityHandler = new Handler(timerThread.getLooper());
        callbackHandler = new Handler(timerThread.getLooper());
        closeHandler = new Handler(timerThread.getLooper());
        mainHandler = new Handler(timerThread.getLooper());
    }

    /**
     * Wraps an existing call and reads the remote identity, priority, session duration, active
     * speaker and emergency mode from its SIP headers.
     */
    public CallHandler(Context context, PttAcceptor acceptor, SipService mediaEngine, SipEventLogger callLogger, Call call, CallHandlerType handlerType) {
        this(context, acceptor, mediaEngine, callLogger, handlerType);

        this.call = call;
        // With a null call, every header-derived field keeps its default.
        if (call == null) return;

        Logger.logDebug(log, "New CallHandler callId " + call.getCallId());
        callLogger.logCallCreated(call.getCallId(), contactId, call.isConference(), isEmergencyCall());

        conference = call.isConference();
        // Conference calls are identified by the remote contact, one-to-one calls by the remote
        // id.
        this.remoteId = conference ? call.getRemoteContact() : call.getRemoteID();
        if (this.remoteId != null) {
            this.contactId = remoteId.replace("_vid", "");
        }

        priority = parsePriority(call);

        int sessionTimeoutSec = parseSessionDuration(call);
        // -1 means the header is absent or unparsable. Otherwise 2000 ms of slack is added, so 30
        // s becomes 32000 ms.
        if (sessionTimeoutSec > -1) {
            sessionTimeout = TimeUnit.SECONDS.toMillis(sessionTimeoutSec) + 2000;
        }

        activeSpeakerId = call.getHeaderExtensions().get("X-ACTIVE-SPEAKER-ID");
        activeSpeakerName = call.getHeaderExtensions().get("X-ACTIVE-SPEAKER");
        wbCallId = getWbCallId(call);
        // Cached here and copied onto the call, so both report the same emergency flag.
        emergency = isEmergencyCall();
        call.setIsEmergency(emergency);

        // A remote agent equal to webapp, ignoring case, switches floor signalling for this call
        // from RTP DTMF to SIP INFO.
        if (pttType == PttType.DTMF && this.call.getClientVersion() != null && TextUtils.equals(call.getClientVersion().getAgent().toLowerCase(), "webapp")) {
            pttType = PttType.SIP_INFO;
        }
    }

    /**
     * Adds the early-PTT and pending-video flags after the header parsing, so handleCallState sees
     * them when Connected arrives.
     */
    public CallHandler(Context context, PttAcceptor acceptor, SipService mediaEngine, SipEventLogger callLogger, Call call, boolean earlyPtt, boolean pendingVideo, CallHandlerType handlerType) {
        this(context, acceptor, mediaEngine, callLogger, call, handlerType);
        this.earlyPtt = earlyPtt;
        this.pendingVideo = pendingVideo;
    }

    /**
     * Closes our outgoing media with no target state. isError true keeps a failed close from
     * announcing Error.
     */
    private void stopTalking(boolean isError) {
        closeOutgoingMedia(PttState.None, isError);
    }

    /**
     * Mutes the microphone, then stops the video transmitter on video calls and then the audio
     * one; audio is stopped only if the video stop succeeded. Returns false without any change
     * unless the call is Connected.
     */
    private boolean closeOutgoingMedia(PttState newState, boolean isError) {
        PttState pttState = PttState.None;
        boolean isMediaOk;
        synchronized (this) {
            if (call.getCallState() != CallState.Connected) return false;
        }
        synchronized (lock) {
            mediaEngine.setMicrophoneMuted(call.getCallId(), true);

            isMediaOk = true;

            if (call.getMediaType() == MediaType.Video) {
                Logger.logDebug(log, "closeOutgoingMedia() stopping video transmitter");
                isMediaOk = closeTransmitter(MediaType.Video);
            }

            if (isMediaOk) {
                Logger.logDebug(log, "closeOutgoingMedia() stopping audio transmitter");
                isMediaOk = closeTransmitter(MediaType.Audio);
            }

            // a failed close is only reported as an error when an error state was requested
            if (!isMediaOk && newState == PttState.Error) {
                pttState = PttState.Error;
            }

            if (newState == PttState.Busy) {
                pttState = PttState.Busy;
            } else if (newState == PttState.Interrupted) {
                pttState = PttState.Interrupted;
            }

            // With no remote speaker, the hang-up timer is restarted because the line is now idle.
            if (TextUtils.isEmpty(activeSpeakerId))
                restartNoActivityTimer();
        }

        // The state is announced if a previous floor state was recorded, on Error or Busy, or on
        // Interrupted while the call still shows a floor state, but never as Error when isError is
        // set. For example, newState Busy gives Busy, which is fired with a transmission change.
        if ((lastPttState != PttState.None || pttState == PttState.Error || pttState == PttState.Busy ||
                (pttState == PttState.Interrupted && call.getPttState() != PttState.None)) && !(pttState == PttState.Error && isError)) {

            call.setPttState(pttState);
            firePttStateChanged(call.getMediaType(), pttState, true);
        }

        // Statistics are sent for every close, including one that ends in None, but only on
        // PTT-managed calls.
        if (pttManaged && settingsModel.isReportStatistics()) {
            RefreshMessagesUseCase.reportPttStats(call, pttState);
        }

        return isMediaOk;
    }

    /**
     * Removes only the hang-up task; the keep-alive watch and the other timers keep running.
     */
    private void stopNoActivityTimer() {
        Logger.logDebug(log, "stopNoActivityDisconnectionTimer() - call Id " + call.getCallId());
        noActivityHandler.removeCallbacks(noActivityTask);
    }

    /**
     * Only these three replies answer our own request and can end its retransmission; OFF and the
     * other messages do not count.
     */
    private boolean isAckMessage(PttMessage ptt) {
        return (ptt.equals(PttMessage.Granted) || ptt.equals(PttMessage.PTT_Off_Ack) ||
                ptt.equals(PttMessage.Denied));
    }

    /**
     * Applies a state change for this call. Returns true only when the stored call was already
     * Redirected, which makes onEvent cancel delivery to lower-priority subscribers.
     */
    private boolean handleCallState(CallStateEvent e) {
        Logger.logDebug(log, String.format("onCallStateChanged() call Id %s state %s ", call.getCallId(), e.getState()));

        if (call.getCallState() == CallState.Redirected) return true;

        // For video calls the video transmitter is started here on Connected, before the floor
        // logic below decides whether the microphone opens.
        if (e.getState() == CallState.Connected && e.getCall().getMediaType() == MediaType.Video)
            mediaEngine.startTransmitter(call.getCallId(), MediaType.Video, true);

        // The stored call takes the new state before any branch below reads it, so openMedia and
        // openPtt see Connected.
        call.setCallState(e.getState());
        if (settingsModel.isReportStatistics()) {
            RefreshMessagesUseCase.reportCallStats(call);
        }

        // When an outgoing call enters Connecting, the answer headers are read. X-Ptt-Response
        // equal to "true" means an early floor request was already granted.
        if (e.getCall().isOutGoing() && e.getState() == CallState.Connecting) {
            hasPttResponseHeader = e.getCall().getHeaderExtensions().containsKey("X-Ptt-Response");
            if (hasPttResponseHeader) {
                pttAccepted = TextUtils.equals(e.getCall().getHeaderExtensions().get("X-Ptt-Response"), String.valueOf(true));
            }

            // The answer can set the session timeout, priority, client version and telephone-event
            // support that were unknown when the call was placed.
            int sessionTimeoutSec = parseSessionDuration(e.getCall());
            if (sessionTimeoutSec > -1) {
                sessionTimeout = TimeUnit.SECONDS.toMillis(sessionTimeoutSec) + 2000;
            }
            priority = parsePriority(e.getCall());
            call.setClientVersion(e.getCall().getClientVersion());
            call.setSupportTelephoneEvent(e.getCall().getSupportTelephoneEvent());

            if (pttType == PttType.DTMF && call.getClientVersion() != null && TextUtils.equals(call.getClientVersion().getAgent().toLowerCase(), "webapp")) {
                pttType = PttType.SIP_INFO;
            }
        } else if (e.getState() == CallState.Connected) {
            // Both start times restart at Connected; callStartTime is reset again by every RTCP
            // report.
            call.setStartTime(new Date());
            callStartTime = new Date();

            synchronized (lock) {
                // Without an early request, an outgoing call closes its transmitters. An incoming
                // call is unmuted and checked 250 ms later in case no floor became active.
                if (!earlyPtt) {
                    if (call.isOutGoing())
                        stopTalking(true);
                    else {
                        muteCall(false);
                        scheduleCheckPttState();
                    }

                    // An incoming call whose initial floor request was accepted starts watching
                    // keep-alives and reports the caller as the active speaker.
                    if (pttAccepted) {
                        if (!e.getCall().isOutGoing()) {
                            startWatchActiveSpeaker();
                            ActiveSpeakerNotification note = new ActiveSpeakerNotification();

                            note.activeSpeaker = contactId;
                            note.mediaType = getMediaType();
                            handleActiveSpeaker(activeSpeakerId, getMediaType(), activeSpeakerName);
                        }
                    } else if (!TextUtils.isEmpty(activeSpeakerId))
                        restartNoActivityTimer();

                } else {
                    // With an early request, a grant carried in the answer opens media directly.
                    // Otherwise the request is sent now, forcing a resend past the Pending state.
                    if (pttAccepted) {
                        Logger.logInfo(log, String.format("Stats: %s openPTT time %s", contactId, formatElapsed(pttStartMs, System.currentTimeMillis())));
                        openMedia(pendingVideo, videoMode);
                        stopNoActivityTimer();
                    } else if (waitingPttResponse && hasPttResponseHeader) {
                        call.setPttState(PttState.Busy);
                        firePttStateChanged(call.getMediaType(), PttState.Busy, true);
                    } else
                        openPtt(videoMode, true, pendingVideo);
                }
            }

            // Reapplies a mute that was requested before the call connected.
            if (muted)
                muteCall(muted);

        } else if (e.getState() == CallState.Disconnected) {
            // Timers are stopped before finishCall, so none of them fires on a disconnected call.
            Logger.logDebug(log, "onCallStateChanged : ################ Disconnected ##################");
            stopDtmfRetransmission();
            cancelCheckTask();
            stopNoActivityTimer();

            CloseReason reason;
            // Maps the SIP reason to a close reason. Declined becomes Busy, UserNotFound and
            // Unavailable both become Unavailable, and any unlisted reason becomes Normal.
            switch (e.getReason()) {
                case Idle:
                    reason = CloseReason.Idle;
                    break;
                case Declined:
                    reason = CloseReason.Busy;
                    break;
                case DeclinedCallRejected:
                    reason = CloseReason.Declined_call_rejected;
                    break;
                case UserNotFound:
                case Unavailable:
                    reason = CloseReason.Unavailable;
                    break;
                case Temporarily_Unavailable:
                    reason = CloseReason.Temporarily_Unavailable;
                    break;
                default:
                    reason = CloseReason.Normal;
            }
            finishCall(reason);
        }

        return false;
    }

    /**
     * Starts the transmitters and unmutes the microphone. Video starts only on a video call when
     * video is requested or the call is a conference. Audio must also start, or video is stopped
     * again. Returns false on a call that is not Connected.
     */
    private boolean openMedia(boolean isPending, boolean isVideo) {
        if (call.getCallState() != CallState.Connected) return false;

        boolean isMediaOk = false;
        PttState newState = PttState.Error;

        callLogger.logCallOpenMedia(call.getCallId(), isPending, isVideo, true);

        synchronized (lock) {
            isMediaOk = true;
            if (call.getMediaType() == MediaType.Video && (isVideo || call.isConference())) {
                isMediaOk = mediaEngine.startTransmitter(call.getCallId(), MediaType.Video, true);
            }

            if (isMediaOk) {
                isMediaOk = mediaEngine.startTransmitter(call.getCallId(), MediaType.Audio, true);

                if (!isMediaOk) {
                    closeTransmitter(MediaType.Video);
                }
            }

            mediaOpened = true;
            if (isVideo) videoOpened = true;

            if (isMediaOk) {
                mediaEngine.setMicrophoneMuted(call.getCallId(), false);
                // A pending open, or a floor already Locked, stays Locked; otherwise the floor
                // becomes Active.
                if (isPending || call.getPttState() == PttState.Locked) {
                    call.setPttState(PttState.Locked);
                    newState = PttState.Locked;
                } else {
                    call.setPttState(PttState.Active);
                    newState = PttState.Active;
                }
            }
        }

        // On failure, Error is fired without a transmission change. On success, the transmission
        // type follows the requested media, not the call's media type.
        firePttStateChanged(isVideo ? MediaType.Video : MediaType.Audio, newState, newState != PttState.Error);

        if (pttManaged && settingsModel.isReportStatistics()) {
            RefreshMessagesUseCase.reportPttStats(call, newState);
        }
        return isMediaOk;
    }

    /**
     * Returns the header value in seconds, or -1 when the header is absent or not an integer; a
     * null value is parsed as empty and also gives -1.
     */
    private int parseSessionDuration(Call call) {
        if (call.getHeaderExtensions().containsKey("X-Session-Duration")) {
            try {
                String value = call.getHeaderExtensions().get("X-Session-Duration");
                return Integer.parseInt(value == null ? "" : value);
            } catch (Exception e) {
                Logger.logDebug(log, "failed to parse X-Session-Duration header");
            }
        }
        return -1;
    }

    /**
     * Returns at once when no watch is armed; otherwise removes the watch and forgets it.
     */
    private void stopPttKeepAliveTimer() {
        if (activeSpeakerTask == null) return;
        Logger.logDebug(log, "stopPttKeepAliveTimer()");

        if (activeSpeakerTask != null)
            callbackHandler.removeCallbacks(activeSpeakerTask);

        activeSpeakerTask = null;
    }

    private void cancelPendingTask() {
        if (pendingTask != null)
            mainHandler.removeCallbacks(pendingTask);
    }

    private long lastRxLoss;
    private long lastTxLoss;
    private int goodRtcpCount;
    private int poorRtcpCount;

    /**
     * Compares the growth in cumulative loss since the previous report with the threshold. In
     * audio mode, rx loss going from 100 to 130 gives a delta of 30, which is over 25 and counts
     * as an instant loss. Three lossy reports in a row raise poor connection; once poor, five
     * clean reports in a row post GOOD_CONNECTION.
     */
    private void checkRtcpStats(RtcpStat stat) {
        Logger.logError(log, "RTCP connection state: lastRX delta: " + (stat.getRxStat().getLoss() - lastRxLoss) + " current loss: " + stat.getRxStat().getLoss() + " lastRxLoss: " + lastRxLoss);
        Logger.logError(log, "RTCP connection state: lastTX delta: " + (stat.getTxStat().getLoss() - lastTxLoss) + " current loss: " + stat.getTxStat().getLoss() + " lastTxLoss: " + lastTxLoss);

        boolean instantLoss = false;

        if (videoMode)
            rtcpLossThresholdNormal = 5;
        else
            rtcpLossThresholdNormal = 25;

        if ((stat.getRxStat().getLoss() - lastRxLoss) > rtcpLossThresholdNormal || (stat.getTxStat().getLoss() - lastTxLoss) > rtcpLossThresholdNormal) {
            instantLoss = true;
        }

        if (!instantLoss) {
            poorRtcpCount = 0;
            // Good reports are counted only while the connection is marked poor, so goodRtcpCount
            // stays 0 in normal operation.
            if (poorConnection) goodRtcpCount++;
            if (goodRtcpCount > 4) {
                poorConnection = false;
                goodRtcpCount = 0;
                poorRtcpCount = 0;
                EventBusRegistry.getBus(EventBusType.SIP).post(new ConnectionEvent(ConnectionState.GOOD_CONNECTION));
                reportCollectorEvent(EventCollectorType.GoodConnection, EventCollectorReason.Unknown);
                Logger.logDebug(log, "RTCP connection state: ***********GOOD connection***********");
            }
        } else {
            goodRtcpCount = 0;
            poorRtcpCount++;
            // The poorConnection check makes the third and any later lossy report raise the event
            // only once.
            if (poorRtcpCount >= 3 && !poorConnection) {
                onPoorConnection();
            }
        }

        // Stored after the comparison, so the next report is measured against this one.
        lastRxLoss = stat.getRxStat().getLoss();
        lastTxLoss = stat.getTxStat().getLoss();
    }

    /**
     * Returns an empty string when the call has no header map, and null when the map lacks the
     * header; callers test it with TextUtils.isEmpty, which treats both the same way.
     */
    private String getWbCallId(Call sipCall) {
        if (sipCall.getHeaderExtensions() == null) return "";

        return sipCall.getHeaderExtensions().get(WBCALLID);
    }

    private boolean stopPttMedia() {
        return closeOutgoingMedia(PttState.None, false);
    }

    /**
     * Replaces any pending check or scheduled media close in the shared checkTask slot, and runs
     * the check 250 ms later.
     */
    private void scheduleCheckPttState() {
        if (checkTask != null)
            mainHandler.removeCallbacks(checkTask);
        checkTask = () -> checkPttState();

        mainHandler.postDelayed(checkTask, 250);
    }

    /**
     * True only when X-Call-Mode equals "emergency" exactly, including case.
     */
    private boolean isEmergencyCall() {
        if (call.getHeaderExtensions().containsKey("X-Call-Mode")) {
            try {
                return TextUtils.equals("emergency", call.getHeaderExtensions().get("X-Call-Mode"));
            } catch (Exception e) {
                Logger.logDebug(log, "failed to parse X-Call-Mode header, call-mode is set to false");
            }
        }

        return false;
    }

    /**
     * Runs 250 ms after an incoming call connects. Unless the floor became Active or Pending
     * meanwhile, outgoing media is closed without announcing an error.
     */
    private void checkPttState() {
        synchronized (lock) {
            if (call.getPttState() == PttState.Active || call.getPttState() == PttState.Pending)
                return;

            stopTalking(true);
        }
    }

    private void rejectBusy() {
        finishCall(CloseReason.Busy);
    }

    /**
     * X-Priority takes precedence: if it is present but not an integer the result is 1, and
     * X-Group-Priority is not consulted.
     */
    private int parsePriority(Call sipCall) {
        if (sipCall.getHeaderExtensions().containsKey("X-Priority")) {
            try {
                return Integer.valueOf(sipCall.getHeaderExtensions().get("X-Priority"));
            } catch (Exception e) {
                Logger.logDebug(log, "failed to parse X-Group-Priority header, priority is set to 1");
            }

        } else if (sipCall.getHeaderExtensions().containsKey("X-Group-Priority")) {
            try {
                return Integer.valueOf(sipCall.getHeaderExtensions().get("X-Group-Priority"));
            } catch (Exception e) {
                Logger.logDebug(log, "failed to parse X-Group-Priority header, priority is set to 1");
            }
        }

        return 1;
    }

    /**
     * Formats seconds and milliseconds joined by a dot, so 1234 ms elapsed gives "01.234".
     */
    private String formatElapsed(long startTimeMs, long endTimeMs) {
        long elapsed = endTimeMs - startTimeMs;
        return String.format(Locale.getDefault(), "%02d.%03d", elapsed / 1000, elapsed % 1000);
    }

    private void cancelCheckTask() {
        if (checkTask != null)
            mainHandler.removeCallbacks(checkTask);
    }

    /**
     * Re-arms rather than stacks: any pending hang-up task is removed before the new one is
     * posted.
     */
    private void startNoActivityTimer(long ttl) {
        if (!noActivityEnabled) return;
        Logger.logDebug(log, String.format(Locale.getDefault(), "setNoActivityDisconnectionTimer() - contact %s callId %s to %d ms", contactId, call != null ? call.getCallId() : "-1", ttl));

        noActivityHandler.removeCallbacks(noActivityTask);
        noActivityHandler.postDelayed(noActivityTask, ttl);
    }

    private final Runnable noActivityCallback = () -> {
        onNoActivity();
    };

    private void onNoActivity() {
        fireTransmissionEvent(call.getMediaType(), false, activeSpeakerId, null);
    }

    private void applyPttStateDelayed(PttState newState) {
        // isError is true so closeOutgoingMedia does not announce an Error again.
        closeOutgoingMedia(newState, true);
    }

    private final Runnable noActivityTask = () -> {
        onNoActivityTimeout();
    };

    /**
     * If the floor was still Active or Pending, an Error with reason TimeOut is announced first,
     * with a transmission change only when it was Active; then the call is hung up.
     */
    private void onNoActivityTimeout() {
        Logger.logDebug(log, "No activity timeout callId = " + call.getCallId());

        if (call != null && (call.getPttState() == PttState.Active || call.getPttState() == PttState.Pending)) {
            firePttStateEvent(call.getMediaType(), PttState.Error, call.getPttState() == PttState.Active, CallStateReason.TimeOut);
        }

        hangUp();
    }

    /**
     * Fires None at once, tagged with the max-time reason when that reason ended the floor. It
     * then closes outgoing media 500 ms later with the real target state, replacing any pending
     * check task.
     */
    private void scheduleMediaClose(PttState newState, CloseReason reason) {
        if (checkTask != null)
            mainHandler.removeCallbacks(checkTask);

        firePttStateEvent(call.getMediaType(), PttState.None, true,
                reason == CloseReason.Finish_Because_Max_Time ? CallStateReason.Finish_Because_Max_Time : null);

        checkTask = () -> applyPttStateDelayed(newState);

        mainHandler.postDelayed(checkTask, 500);
    }

    /**
     * Posts a collector event tagged with this contact on the general bus.
     */
    private void reportCollectorEvent(EventCollectorType type, EventCollectorReason reason) {
        EventCollectorData data = EventCollectorData.Companion.eventDataFactory(type, reason, contactId);
        EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));
    }

    private void onOpenPttTimeout() {
        onDtmfTimeout();
    }

    /**
     * Stops retransmission and the check task, then asks the engine to end the call unless the
     * call is null or already Disconnected. The end request carries the stored call-id header when
     * one was received.
     */
    private void endCall(Call callToEnd, boolean saveCall) {
        stopDtmfRetransmission();
        cancelCheckTask();
        if (callToEnd == null) {
            Logger.logWarn(log, "endCall(): null call");
            return;
        } else {
            Logger.logWarn(log, "endCall(): call " + callToEnd.getCallId());
            if (callToEnd.getCallState() == CallState.Disconnected) {
                Logger.logWarn(log, "endCall(): call " + callToEnd.getCallId() + " is already in disconnected state");
                return;
            }
        }

        if (callToEnd.getCallId() != null) {
            CallExtensionsMap extensions = null;
            if (!TextUtils.isEmpty(wbCallId)) {
                extensions = new CallExtensionsMap();
                extensions.put(WBCALLID, wbCallId);
            }
            mediaEngine.endCall(callToEnd.getCallId(), extensions, saveCall);
        }
    }

    /**
     * Runs on the timer thread. If the last keep-alive or RTCP report is more than 10500 ms old,
     * the speaker is cleared and the hang-up timer is set to the remaining session time, for
     * example 32000 - 10500 = 21500 ms. A null lastKeepAliveTime returns before re-arming, which
     * ends the loop.
     */
    private void watchActiveSpeaker() {
        synchronized (lock) {
            if (lastKeepAliveTime == null) return;

            if (new Date().getTime() - lastKeepAliveTime.getTime() > 10500) {
                long ttl = sessionTimeout - 10500;
                Logger.logDebug(log, "WatchPttKeepAliveTimer - PTT keep alive timeout, setting no activity timer to " + ttl);

                fireTransmissionEvent(MediaType.None, false, "", null);
                stopPttKeepAliveTimer();
                startNoActivityTimer(ttl);
            }
        }

        // The check re-arms itself every 3000 ms with DTMF signalling and every 5000 ms with SIP
        // INFO, until stopPttKeepAliveTimer removes it.
        long ttl = pttType == PttType.DTMF ? 3000 : 5000;
        callbackHandler.postDelayed(activeSpeakerTask, ttl);
    }

    /**
     * Ends a floor that is not Active. It mutes the microphone and the call, sends the matching
     * message once with no retransmission, and schedules the media close. Busy and Interrupted
     * send their own messages, any other reason sends OFF, and every reason except Normal restarts
     * the hang-up timer.
     */
    private void endCall4ByReason(CloseReason reason) {
        stopDtmfRetransmission();

        mediaEngine.setMicrophoneMuted(call.getCallId(), true);
        mediaEngine.setCallMuted(call.getCallId(), true);

        PttMessage message;
        PttState closeReason;

        switch (reason) {
            case Busy:
                message = PttMessage.Busy;
                closeReason = PttState.Busy;
                break;
            case Interrupted:
                message = PttMessage.Interrupted;
                closeReason = PttState.Interrupted;
                break;
            default:
                message = PttMessage.OFF;
                closeReason = PttState.None;
        }

        if (reason != CloseReason.Normal)
            restartNoActivityTimer();

        cancelOpenPttTimeout();
        Logger.logDebug(log, String.format("closeMedia() - Call %s sending %s DTMF to remote", call.getCallId(), message));
        callLogger.logCallCloseMedia(call.getCallId());

        sendDtmf(call.getCallId(), message);

        scheduleMediaClose(closeReason, reason);
    }

    /**
     * Treats the floor as lost. It releases the floor, fires Error without a transmission change,
     * restarts the hang-up timer, marks the call NetworkError and posts that state on the SIP bus
     * with reason KeepAlive_Timeout.
     */
    private void onDtmfTimeout() {
        Logger.logDebug(log, String.format("onDtmfTimeout() - Call %s closing PTT", call.getCallId()));
        callLogger.logCallNetworkError(call.getCallId());
        releasePtt();
        call.setPttState(PttState.Error);
        firePttStateChanged(call.getMediaType(), PttState.Error, false);
        restartNoActivityTimer();
        call.setCallState(CallState.NetworkError);
        EventBusRegistry.getBus(EventBusType.SIP).post(new CallStateEvent(call, CallState.NetworkError, CallStateReason.KeepAlive_Timeout));
    }

    /**
     * The default returns an empty map and ignores the reason; subclasses can supply headers.
     */
    protected CallExtensionsMap createCallExtensions(String reason) {
        return new CallExtensionsMap();
    }

    private void firePttStateChanged(MediaType mediaType, PttState pttState, boolean fireTransmissionChange) {
        firePttStateEvent(mediaType, pttState, fireTransmissionChange, null);
    }

    /**
     * Posts the PttEvent and then, if requested, a TransmissionEvent whose type follows the state.
     * Active gives Audio or Video; Busy, Interrupted and Idle give their Busy, StoppedInterrupted
     * and Idle variants; anything else gives None with the media type attached.
     */
    private void firePttStateEvent(MediaType mediaType, PttState pttState, boolean fireTransmissionChange, CallStateReason reason) {
        Logger.logDebug(log, String.format("fireCallPttStateChangedEvent() - callId %s, contactId %s, state %s, fireTransmissionChange %s", call.getCallId(), contactId, pttState, fireTransmissionChange));

        // A Pending state unresolved for more than 2000 ms is reported when it resolves to
        // anything but Error or Busy. For example, Pending at t=0 and Active at t=2500 posts a
        // PttPending collector event.
        if (pttState == PttState.Pending) {
            pendingPttInfo = new Pair<>(call.getCallId(), System.currentTimeMillis());
        } else if (pendingPttInfo != null && ((String) pendingPttInfo.first).equals(call.getCallId())) {
            if (pttState != PttState.Error && pttState != PttState.Busy && ((long) pendingPttInfo.second) < System.currentTimeMillis() - 2000)
                reportCollectorEvent(EventCollectorType.PttPending, EventCollectorReason.Unknown);

            pendingPttInfo = null;
        }

        EventBusRegistry.getBus(EventBusType.SIP).post(new PttEvent(contactId, pttState, emergency, mediaType, reason, recordingType != 0));

        // The first flag is read before Active clears it, so the event for the call's first Active
        // state carries first=true.
        boolean first = firstPttInCall;
        if (pttState == PttState.Active)
            firstPttInCall = false;

        if (!fireTransmissionChange) return;

        TransmissionType transmissionType = TransmissionType.None;
        if (pttState == PttState.Active) {
            transmissionType = mediaType == MediaType.Video ? TransmissionType.Video : TransmissionType.Audio;

        } else if (pttState == PttState.Busy) {
            transmissionType = mediaType == MediaType.Video ? TransmissionType.BusyVideo : TransmissionType.BusyAudio;

        } else if (pttState == PttState.Interrupted) {
            transmissionType = mediaType == MediaType.Video ? TransmissionType.StoppedInterruptedVideo : TransmissionType.StoppedInterruptedAudio;

        } else if (pttState == PttState.Idle) {
            transmissionType = mediaType == MediaType.Video ? TransmissionType.IdleVideo : TransmissionType.IdleAudio;
        }

        EventBusRegistry.getBus(EventBusType.SIP).post(new TransmissionEvent(call, null, null, 0, false, transmissionType, first,
                mediaDisabled, transmissionType == TransmissionType.None ? mediaType : null));
    }

    /**
     * Reports a remote transmission. Started with video sets videoTransmitting, and anything else
     * clears it. The speaker id is normalized through SipUri before posting, and the call's first
     * started active transmission is flagged as first.
     */
    private void fireTransmissionEvent(MediaType mediaType, boolean started, String activeSpeaker, String activeSpeakerName) {
        if (started && mediaType == MediaType.Video)
            videoTransmitting = true;
        else
            videoTransmitting = false;

        TransmissionType transmissionType = TransmissionType.None;
        if (started) {
            transmissionType = mediaType == MediaType.Video ? TransmissionType.Video : TransmissionType.Audio;
        }

        boolean first = false;

        String modifiedActiveSpeaker = SipUri.normalizeUser(activeSpeaker, true, true);
        if (firstPttInCall && started && TransmissionType.isActive(transmissionType)) {
            first = true;
            firstPttInCall = false;
        }

        EventBusRegistry.getBus(EventBusType.SIP).post(new TransmissionEvent(call, modifiedActiveSpeaker, activeSpeakerName, priority, true, transmissionType, first, mediaDisabled, null));
    }

    /**
     * Replaces the keep-alive watch with a hang-up timer of sessionTimeout, plus 2000 ms on
     * incoming calls, so 32000 becomes 34000 ms.
     */
    private void restartNoActivityTimer() {
        stopPttKeepAliveTimer();
        long ttl = sessionTimeout;
        if (call != null && !call.isOutGoing()) {
            ttl += 2000;
        }
        startNoActivityTimer(ttl);
    }

    /**
     * One round of retransmission. Floor requests stop once the state has left Pending; otherwise
     * the message is sent and the current task is re-posted after period ms. OFF is sent only once
     * to clients whose version is older than 5.6.1.
     */
    private void retransmitDtmf(PttMessage message, long period) {
        synchronized (lock) {
            if (message == PttMessage.PTT_Request || message == PttMessage.PTV_Request) {
                if (call.getPttState() != PttState.Pending) {
                    Logger.logDebug(log, String.format("startDtmfRetransmissionTimer ignoring %s, ptt state is %s", message, call.getPttState().name()));
                    return;
                }
            }
        }

        sendDtmf(call.getCallId(), message);

        if (message == PttMessage.OFF && (call.getClientVersion() != null && call.getClientVersion().isVersionOlderThan(5, 6, 1)))
            return;

        callbackHandler.postDelayed(dtmfRetransmitTask, period);
    }

    /**
     * Arms the timeout that declares the floor request failed, through onDtmfTimeout, after
     * openPttTimeoutMs; any earlier timeout task is removed first.
     */
    private void startOpenPttTimeout() {
        if (openPttTimeoutTask != null)
            mainHandler.removeCallbacks(openPttTimeoutTask);

        openPttTimeoutTask = () -> onOpenPttTimeout();

        Logger.logWarn(log, String.format("startOpenPttTimeout() - call Id %s, setting open ptt timeout to %s", call.getCallId(), openPttTimeoutMs));
        mainHandler.postDelayed(openPttTimeoutTask, openPttTimeoutMs);
    }

    /**
     * Starts a retransmission chain after initialDelay ms, removing any chain already armed.
     */
    private void startDtmfRetransmission(PttMessage message, long period, long initialDelay) {
        Logger.logDebug(log, "startDtmfRetransmissionTimer()");

        if (dtmfRetransmitTask != null)
            callbackHandler.removeCallbacks(dtmfRetransmitTask);

        dtmfRetransmitTask = () -> retransmitDtmf(message, period);

        callbackHandler.postDelayed(dtmfRetransmitTask, initialDelay);
    }

    /**
     * Applies an active-speaker change. A non-empty speaker stops the hang-up timer and is stored.
     * An empty one stops the keep-alive watch and restarts the hang-up timer unless we hold or
     * request the floor. In both cases a transmission event is posted.
     */
    private void handleActiveSpeaker(String activeSpeaker, MediaType mediaType, String name) {
        callLogger.logCallActiveSpeaker(call.getCallId(), name, !TextUtils.isEmpty(activeSpeaker), mediaType);
        synchronized (lock) {
            if (!TextUtils.isEmpty(activeSpeaker)) {
                stopNoActivityTimer();
                activeSpeakerId = activeSpeaker;

                // In a pre-arranged call, another user taking the floor of a single-speaker
                // conference marks our pending or active floor as Interrupted. Only the event is
                // fired; the call's floor state is not changed here.
                if (handlerType == CallHandlerType.PRE_ARRANGED && !TextUtils.equals(activeSpeaker, accountSettings.getUserName())) {
                    if (conference && !multiSpeakerCall && (call.getPttState() == PttState.Pending || call.getPttState() == PttState.Active))
                        firePttStateChanged(call.getMediaType(), PttState.Interrupted, true);
                }
            } else {
                stopPttKeepAliveTimer();

                if (call.getPttState() != PttState.Active && call.getPttState() != PttState.Pending)
                    restartNoActivityTimer();

                activeSpeakerId = "";
            }
        }

        // A null media type from the notification falls back to the call's media type.
        if (mediaType == null) mediaType = call.getMediaType();
        fireTransmissionEvent(mediaType, !TextUtils.isEmpty(activeSpeaker), activeSpeakerId, name);
    }

    /**
     * One-to-one calls only: posts the watch to run at once, after which it re-arms itself.
     */
    private void startWatchActiveSpeaker() {
        if (conference) return;

        Logger.logDebug(log, "startWatchActiveSpeakerTimer()");

        if (activeSpeakerTask != null)
            callbackHandler.removeCallbacks(activeSpeakerTask);

        activeSpeakerTask = () -> watchActiveSpeaker();

        callbackHandler.postDelayed(activeSpeakerTask, 0);
    }

    /**
     * Synchronized on the handler, so sends from different threads do not interleave. With DTMF
     * signalling the message goes out as an RTP telephone event; otherwise it goes as SIP INFO,
     * where an empty result counts as failure. Failures are only logged.
     */
    private synchronized void sendDtmf(String callId, PttMessage ptt) {
        Logger.logDebug(log, "sendDTMF() callId " + callId + " dtmf : " + ptt);

        callLogger.logCallSendDtmf(callId, ptt);
        if (pttType == PttType.DTMF) {
            mediaOpened = true;
            if (mediaEngine.sendRtpDtmf(callId, ptt.toDtmf())) {
                Logger.logInfo(log, String.format("sendDTMF() sent rtp dtmf %s for call %s", ptt.toDtmf(), callId));
            } else {
                Logger.logError(log, String.format("sendDTMF() failed to send dtmf %s for call %s", ptt.toDtmf(), callId));
            }
        } else {
            String result = mediaEngine.sendInfoDtmf(callId, ptt.toDtmf());

            if (!TextUtils.isEmpty(result)) {
                Logger.logInfo(log, String.format("sendDTMF() sent info dtmf %s for call %s", ptt.toDtmf(), callId));
            } else {
                Logger.logError(log, String.format("sendDTMF() failed to send dtmf %s for call %s", ptt.toDtmf(), callId));
            }

        }
    }

    private void stopDtmfRetransmission() {
        if (dtmfRetransmitTask == null) return;
        Logger.logDebug(log, "stopDtmfRetransmissionTimer()");

        if (dtmfRetransmitTask != null)
            callbackHandler.removeCallbacks(dtmfRetransmitTask);

        dtmfRetransmitTask = null;
    }

    /**
     * Applies a floor message from the remote. incoming is true for the remote's own requests and
     * rejections, and false for replies to our requests. Nothing happens while our floor state is
     * None.
     */
    private void handlePttResponse(String callId, boolean incoming, PttMessage ptt, boolean granted) {
        if (call == null || !call.sameCallId(callId)) return;

        callLogger.logCallHandlePtt(callId, incoming, ptt, granted);

        Logger.logDebug(log, String.format("handlePTT: callId %s, %s, ptt %s, accepted %s ", callId, incoming ? "Incoming" : "Outgoing", ptt.toString(), granted));

        cancelOpenPttTimeout();
        synchronized (lock) {
            if (call.getPttState() == PttState.None) return;
            PttState pttState = PttState.None;
            boolean notifyBusy = false;

            // Denied and Busy map to Busy, and Interrupted to Interrupted; every other message
            // leaves None with no busy notice.
            switch (ptt) {
                case Denied:
                case Busy:
                    pttState = PttState.Busy;
                    notifyBusy = true;
                    break;
                case Interrupted:
                    pttState = PttState.Interrupted;
                    notifyBusy = true;
                    break;
            }

            // A remote request or rejection matters only while we hold the floor. Busy or
            // Interrupted then closes our media with that state and restarts the hang-up timer.
            if (incoming) {
                if (call.getPttState() == PttState.Active && notifyBusy) {
                    closeOutgoingMedia(pttState, false);
                    earlyPtt = false;

                    restartNoActivityTimer();
                }

            } else {
                // A reply counts only while our request is Pending, and it restores the full
                // open-PTT timeout for the next request.
                if (call.getPttState() != PttState.Pending)
                    return;

                openPttTimeoutMs = settingsModel.getPttOnTimeout();
                infoMessageHandle = null;

                // Granted or OFF opens our media. Any other reply closes it: Denied ends as Busy
                // and PTT_Off_Ack as None.
                if (ptt == PttMessage.Granted || ptt == PttMessage.OFF) {
                    long currentTimeMillis = System.currentTimeMillis();
                    Logger.logInfo(log, String.format("Stats1: %s openPTT time %s", contactId, formatElapsed(pttRequestMs, currentTimeMillis)));

                    if (pttStartMs > 0) {
                        Logger.logInfo(log, String.format("Stats: %s total time: %s (includes delay before sending PTT)", contactId, formatElapsed(pttStartMs, currentTimeMillis)));
                        pttStartMs = 0;
                    }

                    openMedia(pendingVideo, videoMode);
                    // In a pre-arranged call that is not multi-speaker, a grant also clears the
                    // remote active speaker.
                    if (handlerType == CallHandlerType.PRE_ARRANGED && ptt == PttMessage.Granted && !multiSpeakerCall)
                        handleActiveSpeaker("", videoMode ? MediaType.Video : MediaType.Audio, "");

                } else {
                    closeOutgoingMedia(pttState, false);
                }
            }
        }
    }

    private void cancelOpenPttTimeout() {
        mainHandler.removeCallbacks(openPttTimeoutTask);
        openPttTimeoutTask = null;
    }

    /**
     * Reads the last remote transmit jitter from RTCP. Three reports in a row above 500000
     * microseconds declare the uplink lost through onDtmfTimeout. Each further high report repeats
     * that until a low report resets the count.
     */
    private void detectNoUplink(RtcpStat stat) {
        int jitter = stat.getTxStat().getJitterUsec().getLast();
        Logger.logDebug(log, "detectNoUplink() - Remote RTCP TxJitter: " + jitter);
        if (jitter > uplinkJitterThresholdUsec) {
            Logger.logWarn(log, "detectNoUplink() - Remote RTCP TxJitter is above threshold");
            if (++noUplinkCount >= 3) {
                onDtmfTimeout();
            }
        } else {
            if (noUplinkCount > 0) {
                Logger.logInfo(log, "detectNoUplink() - RTCP TxJitter is below threshold");
            }

            noUplinkCount = 0;
        }
    }

    /**
     * Implemented by subclasses to place a call to contactId.
     */
    public abstract Call makeCall(String contactId, String sourceContact, MediaType mediaType, int sipServer, boolean isConference);

    /**
     * Places the call through the engine. Returns null when account settings are missing, when
     * remoteId is our own user name, or when the engine returns no call. Arms a 3000 ms hang-up
     * timer to cover call setup.
     */
    protected Call makeCall(String remoteId, MediaType mediaType, int recordingType, boolean isConference, boolean isEmergency,
                            CallExtensionsMap extensions, CallExtensionsMap extraExtensions) {
        if (accountSettings == null) return null;
        if (remoteId.equals(accountSettings.getUserName())) return null;

        callLogger.logCallMakeCall(call != null ? call.getCallId() : "NEW", remoteId, mediaType, recordingType, isEmergency);
        this.remoteId = remoteId;
        this.recordingType = recordingType;

        CallExtensionsMap headers = extensions == null ? new CallExtensionsMap() : extensions;

        // A non-zero recording type is announced in Call-Info; for example, 2 gives
        // recording_type=2.
        if (recordingType != 0) {
            headers.put("Call-Info", String.format("recording_type=%d", recordingType));
        }

        // Emergency calls use the emergency priority from settings and set X-Call-Mode; other
        // calls use the account priority.
        if (!isEmergency) {
            headers.put("X-Priority", String.valueOf(accountSettings.getPriority()));
        } else {
            headers.put("X-Priority", String.valueOf(settingsModel.getEmergencyCallPriority()));
            headers.put("X-Call-Mode", "emergency");
            emergency = true;
        }

        // The setup start time feeds the call setup statistic logged on Connected. With early PTT,
        // the floor request rides on the INVITE as X-Ptt-Request.
        long now = callSetupStartMs = System.currentTimeMillis();
        if (earlyPtt) {
            pttStartMs = now;
            headers.put("X-Ptt-Request", mediaType == MediaType.Video ? "PTV" : "PTT");
        }

        Call newCall;
        synchronized (lock) {
            newCall = mediaEngine.makeCall(remoteId, mediaType, isConference, headers, extraExtensions, multiSpeakerCall);
            if (newCall == null) return null;

            // The new call starts as Inviting, with its floor Pending when an early request was
            // attached.
            newCall.setCallState(CallState.Inviting);
            if (earlyPtt)
                newCall.setPttState(PttState.Pending);
        }

        // The microphone stays muted until a floor grant opens media.
        mediaEngine.setMicrophoneMuted(newCall.getCallId(), true);
        newCall.setStartTime(new Date());
        newCall.setIsRecorded(recordingType != 0);

        if (mediaType == MediaType.Video)
            videoMode = true;
        else
            videoMode = false;

        if (settingsModel.isReportStatistics()) {
            RefreshMessagesUseCase.reportCallStats(newCall);
        }

        // This short timer is replaced by the session-length timer or stopped once floor handling
        // starts.
        startNoActivityTimer(3000);
        return newCall;
    }

    /**
     * Acts only on a call that is still Incoming. The rejection echoes the stored call-id header
     * and, when the caller asked for the floor, X-Ptt-Response with our earlier decision.
     */
    public void rejectCall(int rejectReason) {
        if (call.getCallState() != CallState.Incoming) return;
        callLogger.logCallReject(call.getCallId(), rejectReason);

        CallExtensionsMap extensions = new CallExtensionsMap();
        if (!TextUtils.isEmpty(wbCallId)) {
            extensions.put(WBCALLID, wbCallId);
        }

        String response = call.getHeaderExtensions().get("X-Ptt-Request");
        if (!TextUtils.isEmpty(response))
            extensions.put("X-Ptt-Response", String.valueOf(pttAccepted));

        mediaEngine.updateCall(call.getCallId(), extensions, rejectReason);
    }

    //////////////////////////////////////////////////////
    //
    // Public methods
    //
    //////////////////////////////////////////////////////

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Switches this handler to emergency mode with the emergency priority from settings.
     */
    public void setEmergency() {
        emergency = true;
        priority = settingsModel.getEmergencyCallPriority();
    }

    /**
     * Posts POOR_CONNECTION and a collector event once; later calls are ignored until
     * checkRtcpStats clears the flag.
     */
    public void onPoorConnection() {
        if (poorConnection) return;

        poorConnection = true;
        EventBusRegistry.getBus(EventBusType.SIP).post(new ConnectionEvent(ConnectionState.POOR_CONNECTION));
        reportCollectorEvent(EventCollectorType.PoorConnection, EventCollectorReason.Unknown);

        Logger.logError(log, "RTCP connection state: ***********POOR connection***********");
    }

    public void acceptCall(int recordingType, boolean multiSpeaker) {
        acceptCallWith(call.getMediaType(), recordingType, false, multiSpeaker);
    }

    public void setNoActivityEnabled(boolean enabled) {
        noActivityEnabled = enabled;
    }

    /**
     * Answers an incoming call. It builds the answer headers, decides any initial floor request
     * through the acceptor, then asks the engine to accept. Accepting a video call as audio
     * downgrades the call's media type.
     */
    public void acceptCallWith(MediaType mediaType, int recordingType, boolean emergency, boolean multiSpeaker) {
        if (call.getCallState() != CallState.Incoming) return;

        callLogger.logCallAccept(call.getCallId(), mediaType, pttAccepted);

        multiSpeakerCall = multiSpeaker;
        call.setMultiSpeakerConferenceCall(multiSpeakerCall);

        this.recordingType = recordingType;
        call.setIsRecorded(recordingType != 0);
        videoMode = mediaType == MediaType.Video;

        int pri = accountSettings.getPriority();
        // This local priority goes into the header; the acceptor below is given the field parsed
        // from the call's headers.
        int priority = emergency ? settingsModel.getEmergencyCallPriority() : pri;
        CallExtensionsMap extensions = new CallExtensionsMap();
        extensions.put("X-DisplayName", String.valueOf(accountSettings.getDisplayName()));
        extensions.put("X-Priority", String.valueOf(priority));

        if (recordingType != 0) {
            extensions.put("Call-Info", String.format("recording_type=%d", recordingType));
        }

        if (!TextUtils.isEmpty(wbCallId))
            extensions.put(WBCALLID, wbCallId);

        PttMessage pttRequest = PttMessage.PTT_Request;
        String activeSpeaker = contactId;
        boolean ptt = false;

        // The caller asked for the floor either through X-Ptt-Request, where PTV in any case means
        // video, or by naming an active speaker other than nil or null; in the second case video
        // is chosen from the call's media type.
        if (call.getHeaderExtensions().get("X-Ptt-Request") != null) {
            ptt = true;
            if (TextUtils.equals(call.getHeaderExtensions().get("X-Ptt-Request").toLowerCase(), "ptv"))
                pttRequest = PttMessage.PTV_Request;
        } else if (call.getHeaderExtensions().get("X-ACTIVE-SPEAKER-ID") != null &&
                !TextUtils.equals(call.getHeaderExtensions().get("X-ACTIVE-SPEAKER-ID"), "nil") &&
                !TextUtils.equals(call.getHeaderExtensions().get("X-ACTIVE-SPEAKER-ID"), "null")) {
            ptt = true;
            activeSpeaker = call.getHeaderExtensions().get("X-ACTIVE-SPEAKER-ID");

            if (call.getMediaType() == MediaType.Video)
                pttRequest = PttMessage.PTV_Request;
        }

        if (ptt) {
            pttAccepted = acceptor.shouldAcceptPtt(this, pttRequest, this.priority, firstPttInCall, mediaDisabled);
            Logger.logDebug(log, String.format("acceptCall(): call %s from %s initial request for %s, %s", call.getCallId(), contactId, call.getHeaderExtensions().get("X-Ptt-Request"), pttAccepted ? "accepted" : "rejected"));

            // Conference answers never carry X-Ptt-Response.
            if (!conference)
                extensions.put("X-Ptt-Response", String.valueOf(pttAccepted));

            // Accepting makes the caller the active speaker and swaps the hang-up timer for the
            // keep-alive watch. Rejecting still reports the caller as transmitting.
            if (pttAccepted) {
                activeSpeakerId = activeSpeaker;
                firstPttInCall = false;
                stopNoActivityTimer();
                startWatchActiveSpeaker();
            } else {
                fireTransmissionEvent(mediaType, true, contactId, null);
            }
        }

        // When the engine refuses, the call's media type is left unchanged.
        if (!mediaEngine.acceptCall(call.getCallId(), mediaType == MediaType.Audio, extensions, multiSpeakerCall))
            return;

        if (mediaType == MediaType.Audio && call.getMediaType() == MediaType.Video)
            call.setMediaType(MediaType.Audio);
    }

    /**
     * Always records the request, but applies it only on a Connected call with media enabled. The
     * call's mute flag changes only when the engine call succeeds.
     */
    public void muteCall(boolean mute) {
        muted = mute;
        if (call.getCallState() == CallState.Connected && !mediaDisabled) {
            boolean result = mediaEngine.setCallMuted(call.getCallId(), mute);

            if (result)
                call.setMute(mute);
            Logger.logDebug(log, String.format("muteCall(%s) %S callId %s, result: %s", mute, contactId, call.getCallId(), result));
            return;
        }
        Logger.logDebug(log, String.format("muteCall(%s) %s callId %s, call is not connected, state: %s", mute, contactId, call.getCallId(), call.getCallState()));
    }

    /**
     * Asks for the floor. Returns true when a request was sent or one is already pending or
     * active. Returns false when the call is not yet connected, when the request comes too soon
     * after a close, or, on unmanaged calls, when media fails to open.
     */
    public boolean openPtt(boolean isVideoMode, boolean ignorePendingState, boolean pendingVideo) {
        Logger.logDebug(log, String.format("openPtt to %s callId %s isVideoMode %s", contactId, call.getCallId(), isVideoMode));

        callLogger.logCallOpenPtt(call.getCallId(), isVideoMode, ignorePendingState, pendingVideo);

        synchronized (lock) {
            // Before Connected, and unless the call is ending, the request is parked as an early
            // PTT. Pending is fired without a transmission change, and the request is sent when
            // Connected arrives. Every non-connected case returns false.
            if (call.getCallState() != CallState.Connected) {
                if (call.getCallState() == CallState.Dropping || call.getCallState() == CallState.Disconnected) {
                    Logger.logDebug(log, "openPtt - invalid call state " + (call.getCallState() != null ? call.getCallState().name() : ""));
                } else {
                    call.setPttState(PttState.Pending);

                    stopDtmfRetransmission();
                    cancelCheckTask();

                    firePttStateChanged(isVideoMode ? MediaType.Video : MediaType.Audio, PttState.Pending, false);

                    videoMode = isVideoMode;
                    awaitingEstablish = true;
                    earlyPtt = true;
                    this.pendingVideo = pendingVideo;

                    Logger.logDebug(log, "openPtt - early PTT waiting for call establishment");
                }

                return false;
            }
        }

        // A request within 200 ms of the last close is refused and None is announced again; a
        // close at t=1000 followed by an open at t=1150 is ignored.
        if (System.currentTimeMillis() - lastPttCloseMs < 200) {
            Logger.logDebug(log, "openPtt - ignoring because too fast (hysteresis)");
            firePttStateChanged(call.getMediaType(), PttState.None, false);

            return false;
        }

        earlyPtt = false;
        videoMode = isVideoMode;
        this.pendingVideo = pendingVideo;

        // Unmanaged calls open media directly, with no floor exchange.
        if (!pttManaged) {
            Logger.logDebug(log, "openPtt - call is not PTT managed, opening media");

            awaitingEstablish = false;
            boolean isMediaOk = openMedia(this.pendingVideo, isVideoMode);
            stopNoActivityTimer();
            return isMediaOk;
        }

        stopDtmfRetransmission();
        cancelCheckTask();

        // A repeated press while a request is outstanding is accepted without resending, unless
        // the caller forces a resend or an early request is still waiting to be sent.
        if (!awaitingEstablish && call.getPttState() == PttState.Pending && !ignorePendingState) {
            Logger.logDebug(log, "openPTT ptt is already pending");
            return true;
        }

        if (call.getPttState() == PttState.Active) {
            Logger.logDebug(log, "openPTT ptt is already active");
            return true;
        }

        pttRequestMs = System.currentTimeMillis();

        synchronized (lock) {
            cancelPendingTask();
        }

        call.setPttState(PttState.Pending);
        awaitingEstablish = false;
        PttMessage pttMessage = isVideoMode ? PttMessage.PTV_Request : PttMessage.PTT_Request;

        // The choice here follows the settings' PTT type. With DTMF the request repeats every 150
        // ms from now until answered; with SIP INFO it is sent once.
        if (settingsModel.getPttType() == PttType.DTMF)
            startDtmfRetransmission(pttMessage, 150, 0);
        else
            sendDtmf(call.getCallId(), pttMessage);

        startOpenPttTimeout();

        firePttStateChanged(call.getMediaType(), PttState.Pending, false);
        stopNoActivityTimer();
        return true;
    }


    /**
     * Clears the local open flags before asking the engine to stop that transmitter, whatever the
     * engine returns.
     */
    public boolean closeTransmitter(MediaType mediaType) {
        mediaOpened = false;
        transmitterBusy = false;

        if (mediaType == MediaType.Video) {
            videoOpened = false;
        }
        return mediaEngine.stopTransmitter(call.getCallId(), mediaType);
    }

    /**
     * 603 is the SIP Decline response code.
     */
    public void declineCall() {
        rejectCall(603);
    }

    public void clearEmergency() {
        emergency = false;
    }

    /**
     * An Active floor is closed through the full close handshake; in any other state the reason is
     * sent once through endCall4ByReason.
     */
    public void closePttOrMedia(CloseReason reason) {
        if (getCall().getPttState() == PttState.Active) {
            closePtt(reason);
        } else {
            endCall4ByReason(reason);
        }
    }

    /**
     * Giving up the floor also ends emergency mode for this handler.
     */
    public boolean releasePtt() {
        emergency = false;
        return closePtt(CloseReason.Normal);
    }

    /**
     * Gives up the floor. Returns true when a close message was sent, and false when there was no
     * floor, the call is not Connected, or nothing needed closing.
     */
    public boolean
    closePtt(CloseReason reason) {
        String callStateName = "Unknown";
        if (call.getPttState() != null) {
            callStateName = call.getPttState().name();
        }

        callLogger.logCallClosePtt(call.getCallId(), reason, callStateName);

        PttMessage message;
        PttState newPttState;
        PttState currentPttState;

        synchronized (lock) {
            mediaEngine.setMicrophoneMuted(call.getCallId(), true);
            if (call.getPttState() == PttState.None) return false;

            PttState callState = call.getPttState();
            // A pending request shrinks the remaining open timeout by the time already spent,
            // capped at the settings value. With 5000 ms and a request made 1200 ms ago, 3800 ms
            // remain.
            if (callState == PttState.Pending) {
                openPttTimeoutMs = openPttTimeoutMs - (new Date().getTime() - pttRequestMs);
                if (openPttTimeoutMs > settingsModel.getPttOnTimeout()) {
                    openPttTimeoutMs = settingsModel.getPttOnTimeout();
                }

                Logger.logWarn(log, String.format("stopDtmfTimeout() - contact %s, open ptt remaining timeout %s", contactId, openPttTimeoutMs));
            }

            stopDtmfRetransmission();

            // Busy and Interrupted send their own messages; Idle sends OFF but ends as Idle; any
            // other reason sends OFF and ends as None.
            switch (reason) {
                case Busy:
                    message = PttMessage.Busy;
                    newPttState = PttState.Busy;
                    break;
                case Interrupted:
                    message = PttMessage.Interrupted;
                    newPttState = PttState.Interrupted;
                    break;
                case Idle:
                    message = PttMessage.OFF;
                    newPttState = PttState.Idle;
                    break;
                default:
                    message = PttMessage.OFF;
                    newPttState = PttState.None;
            }

            // The close time drives the 200 ms hysteresis in openPtt, and lastPttState lets
            // closeOutgoingMedia announce the close.
            lastPttCloseMs = System.currentTimeMillis();
            awaitingEstablish = false;
            earlyPtt = false;
            currentPttState = call.getPttState();
            lastPttState = currentPttState;
            call.setPttState(PttState.None);
        }

        // On a call that is not Connected, closing the floor becomes a hang-up. The new state is
        // announced only if the floor had been Active or Pending.
        if (call.getCallState() != CallState.Connected) {
            mediaEngine.setMicrophoneMuted(call.getCallId(), true);
            hangUp();
            if (currentPttState == PttState.Active || currentPttState == PttState.Pending)
                firePttStateChanged(call.getMediaType(), newPttState, true);

            return false;
        }

        if (reason != CloseReason.Normal && reason != CloseReason.Finish_Because_Max_Time)
            restartNoActivityTimer();

        boolean isMediaOk = true;

        if (!pttManaged) {
            Logger.logDebug(log, String.format("ClosePTT() - Call %s no ptt management, just close the media", call.getCallId()));

            if (call.getMediaType() == MediaType.Video) {
                scheduleMediaClose(newPttState, reason);
            } else {
                isMediaOk = stopPttMedia();
            }

            // Unmanaged calls report success only if a floor was actually held.
            return isMediaOk && currentPttState != PttState.None && currentPttState != PttState.Error;
        }

        // A normal or max-time close with no request or held floor sends nothing, but media is
        // closed anyway.
        if ((reason == CloseReason.Normal || reason == CloseReason.Finish_Because_Max_Time) &&
                currentPttState != PttState.Pending && currentPttState != PttState.Active && currentPttState != PttState.Locked) {
            Logger.logDebug(log, String.format("ClosePTT() - Call %s no need to close really, close media just in case", call.getCallId()));

            scheduleMediaClose(newPttState, reason);
            return false;
        }

        cancelOpenPttTimeout();
        Logger.logDebug(log, String.format("ClosePTT() - Call %s sending %s DTMF to remote", call.getCallId(), message));
        // The close message first goes out after 250 ms and repeats every 1000 ms until an
        // acknowledgement stops it.
        startDtmfRetransmission(message, 1000, 250);

        scheduleMediaClose(newPttState, reason);
        return true;
    }

    public void hangUp() {
        dropCall(false);
    }

    /**
     * Marks the call Dropping before ending it, so later RTCP reports are ignored. isFromRemote is
     * handed to the engine as its save flag.
     */
    public void dropCall(boolean isFromRemote) {
        synchronized (this) {
            getCall().setCallState(CallState.Dropping);
        }
        endCall(getCall(), isFromRemote);
    }

    public void finishCallNormally() {
        finishCall(CloseReason.Normal);
    }

    /**
     * Tears the handler down. It stops timers, then either declines a call that is still incoming
     * or releases the floor and hangs up. It then unregisters from the buses and clears the
     * speaker and grant state.
     */
    public void finishCall(CloseReason reason) {
        stopPttKeepAliveTimer();
        stopDtmfRetransmission();
        cancelCheckTask();

        callLogger.logCallFinish(call.getCallId(), reason);

        Logger.logWarn(log, "finish call " + call.getCallId() + " state " + call.getCallState());

        if (getCall().getCallState() == CallState.Incoming) {
            declineCall();
        } else {
            // A pending early request is reported as ended: None on a normal finish, Error
            // otherwise, with a transmission change only if the floor was Busy or Active.
            if (earlyPtt) {
                boolean isBusyOrActive = getCall() != null && (getCall().getPttState() == PttState.Busy || getCall().getPttState() == PttState.Active);
                firePttStateChanged(call.getMediaType(), reason == CloseReason.Normal ? PttState.None : PttState.Error, isBusyOrActive);
            }
            releasePtt();
            hangUp();
        }

        EventBusRegistry.unregisterAll(this);

        closeHandler.removeCallbacks(noActivityCallback);
        noActivityHandler.removeCallbacks(noActivityTask);
        mainHandler.removeCallbacks(openPttTimeoutTask);

        activeSpeakerId = "";
        pttAccepted = false;
    }

    /**
     * Sends Busy at once and finishes the call with reason Busy 200 ms later on the main looper,
     * so the Busy message is sent before the call ends.
     */
    public void rejectBusyCall() {
        sendDtmf(call.getCallId(), PttMessage.Busy);
        // This should be run on main thread
        new Handler(Looper.getMainLooper()).postDelayed(() -> rejectBusy(), 200);
    }

    public Call getCall() {
        return call;
    }

    public String getContactId() {
        return contactId;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isConference() {
        return conference;
    }

    public boolean isMediaDisabled() {
        return mediaDisabled;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public String getActiveSpeakerId() {
        return activeSpeakerId;
    }

    public String getActiveSpeakerName() {
        return activeSpeakerName;
    }

    /**
     * Reset on Connected and again on every RTCP report.
     */
    private Date callStartTime = new Date();

    public Date getCallStartTime() {
        return callStartTime;
    }

    /**
     * Video if either the local mode or the call's media type is video.
     */
    public MediaType getMediaType() {
        return isVideoMode() || call.getMediaType() == MediaType.Video ? MediaType.Video : MediaType.Audio;
    }

    public boolean isVideoMode() {
        return videoMode;
    }

    /**
     * Timestamps from System.currentTimeMillis; 0 means not set.
     */
    private long callSetupStartMs = 0;
    private long pttStartMs = 0;
    private long pttRequestMs = 0;
    private long lastPttCloseMs = 0;
    private long unusedTimeMs;
    private long lastDtmfMs = 0;
    private PttMessage lastDtmfMessage = PttMessage.None;
    private long pendingPttMs = 0;
    /**
     * Cleared by the call's first Active floor, by an accepted initial request, or by the first
     * started active transmission.
     */
    private boolean firstPttInCall = true;

    /**
     * Decides whether a floor request is granted. It receives the request message, this handler's
     * priority, whether this would be the call's first floor, and the media-disabled flag.
     */
    public interface PttAcceptor {
        boolean shouldAcceptPtt(CallHandler el, PttMessage message, int priority, boolean first, boolean mediaDisabled);
    }

    //////////////////////////////////////////////////////
    //
    // Sip event handlers
    //
    //////////////////////////////////////////////////////

    @Subscribe(sticky = true)
    public void onEvent(AccountSettingsChangedEvent e) {
        // Sticky subscription, so the most recent account settings event is delivered even if it
        // was posted before registration; makeCall and acceptCallWith rely on these settings.
        accountSettings = e.getAccountSettings();
    }

    @Subscribe(sticky = true)
    public void onEvent(SettingsChangedEvent e) {
        // Only a change in PTT type between the old and new settings overrides pttType, so a
        // per-call SIP_INFO switch survives unrelated settings updates.
        settingsModel = e.getNewSettings();

        if (!e.getOldSettings().getPttType().equals(e.getNewSettings().getPttType()))
            pttType = settingsModel.getPttType();

        // Timeouts are filled from settings only while still unset, so header-derived values are
        // kept.
        if (openPttTimeoutMs == 0)
            openPttTimeoutMs = settingsModel.getPttOnTimeout();

        if (sessionTimeout == 0)
            sessionTimeout = TimeUnit.SECONDS.toMillis(settingsModel.getSessionTimeout());
    }

    /**
     * Priority 10 runs this before default-priority subscribers, so it can update the shared call
     * first and cancel delivery for redirected calls.
     */
    @Subscribe(priority = 10)
    public void onEvent(CallStateEvent e) {
        Logger.logDebug(log, String.format("CallStateChangedEvent contact %s, call %s, state %s", contactId, e.getCall().getCallId(), e.getState()));

        if (e.getCall() == null || call == null || call.getCallId() == null) {
            return;
        }

        boolean dropCall = false;

        if (call.sameCallId(e.getCall())) {
            call.setCallState(e.getState());
            // Call setup time is logged once, on the first Connected after makeCall.
            if (e.getState() == CallState.Connected && callSetupStartMs > 0) {
                Logger.logInfo(log, String.format("Stats: %s call setup time %s", contactId, formatElapsed(callSetupStartMs, System.currentTimeMillis())));
                callSetupStartMs = 0;
            }

            // An event call with no duration is given the stored call's duration, start time and
            // direction before other subscribers see it.
            if (e.getCall().getDuration() == 0) {
                e.getCall().setDuration(call.getDuration());
                e.getCall().setStartTime(call.getStartTime());
                e.getCall().setOutGoing(call.isOutGoing());
            }

            synchronized (lock) {
                // Losing the call while holding or requesting the floor ends the floor as Error.
                // It ends as Busy when the remote declined or was busy, or when a conference
                // answered Temporarily Unavailable.
                if (e.getState() == CallState.Disconnected || e.getState() == CallState.Dropping) {
                    if (call.getPttState() == PttState.Active || call.getPttState() == PttState.Pending) {
                        PttState pttState = PttState.Error;

                        if (TextUtils.equals(e.getCall().getReason(), "Temporarily Unavailable") && conference) {
                            pttState = PttState.Busy;
                        } else if (e.getReason() == CallStateReason.Declined || e.getReason() == CallStateReason.Busy ||
                                e.getReason() == CallStateReason.Busy_Here || e.getReason() == CallStateReason.Silent
                                || e.getReason() == CallStateReason.DeclinedCallRejected) {
                            pttState = PttState.Busy;
                        }

                        // A transmission stop is announced when the floor was Active or the end is
                        // Busy.
                        boolean fireTransmissionStopped = pttState == PttState.Busy || call.getPttState() == PttState.Active;
                        call.setPttState(pttState);
                        firePttStateEvent(call.getMediaType(), pttState, fireTransmissionStopped, e.getReason());
                        earlyPtt = false;
                        pendingVideo = false;
                    }
                }
            }

            // Display name and remote id are copied from the stored call onto the event.
            e.getCall().setRemoteDisplayName((call.getRemoteDisplayName()));
            e.getCall().setRemoteID((call.getRemoteID()));
            dropCall = this.handleCallState(e);
        }

        if (dropCall) {
            EventBusRegistry.getBus(EventBusType.SIP).cancelEventDelivery(e);
        }
    }

    @Subscribe(priority = 10)
    public void onEvent(MediaStateEvent e) {
        Logger.logDebug(log, String.format("CallMediaStateChangedEvent contact %s, call %s", contactId, e.getCall().getCallId()));

        // Keeps the microphone muted unless the floor is Active or Locked, unmutes the call while
        // someone else is speaking, and tracks the media type from the media state.
        if (call == null || !call.sameCallId(e.getCall())) return;

        call.setMediaState(e.getMediaState());
        if (e.getMediaState() != null) {
            boolean mute = call.getPttState() != PttState.Active && call.getPttState() != PttState.Locked;
            mediaEngine.setMicrophoneMuted(call.getCallId(), mute);

            if (!TextUtils.isEmpty(activeSpeakerId)) {
                mediaEngine.setCallMuted(call.getCallId(), false);
            }

            if (call.getMediaState() == MediaState.Video || call.getMediaState() == MediaState.VideoPaused) {
                call.setMediaType(MediaType.Video);
            } else if (call.getMediaState() == MediaState.Audio) {
                call.setMediaType(MediaType.Audio);
            }

            // With the microphone muted, the transmitter is stopped once the event call's duration
            // exceeds 1000.
            if (mute)
                if (e.getCall().getDuration() > 1000)
                    closeTransmitter(call.getMediaType());
        }
    }

    @Subscribe
    public void onEvent(ActiveSpeakerEvent e) {
        if (call == null || !call.sameCallId(e.callId)) return;
        if (e.notification == null) return;

        Logger.logDebug(log, "Got active speaker " + e.notification.activeSpeaker);
        handleActiveSpeaker(e.notification.activeSpeaker, e.notification.mediaType, e.notification.displayName);
    }

    @Subscribe
    public void onEvent(RtcpStatsEvent event) {
        // Every RTCP report counts as a keep-alive and feeds both the uplink and loss checks;
        // reports on a call that is dropping are ignored.
        if (call == null || !call.sameCallId(event.getCall())) return;
        if (call.getCallState() == CallState.Dropping) return;

        callStartTime = new Date();

        lastKeepAliveTime = new Date();

        detectNoUplink(event.getStats().getRtcp());

        checkRtcpStats(event.getStats().getRtcp());
    }

    @Subscribe(priority = 10)
    public void onEvent(DtmfEvent e) {
        if (call == null || !call.sameCallId(e.callId)) return;

        // Unmanaged calls swallow floor DTMF, so lower-priority subscribers never see it.
        if (!pttManaged) {
            EventBusRegistry.getBus(EventBusType.SIP).cancelEventDelivery(e);
            return;
        }

        PttMessage ptt = PttMessage.fromValue(e.dtmf);
        Logger.logDebug(log, String.format("CallDtmfEvent: callId %s, %s (dtmf %s) ", e.callId, ptt.name(), e.dtmf));

        MediaType mediaType = MediaType.None;
        boolean requestForFloor = false;
        boolean rejectPtt = false;
        boolean infoMessage = false;

        // Sorts the message. Keep-alives are answered or recorded and handling ends there. Busy
        // and Interrupted reject our floor; Denied, PTT_Off_Ack and Granted answer our request;
        // PTT and PTV requests ask for the floor.
        switch (ptt) {
            case KeepAlive:
                sendDtmf(call.getCallId(), PttMessage.KeepAlive_Ack);
                lastKeepAliveTime = new Date();
                return;

            case KeepAlive_Ack:
                lastKeepAliveTime = new Date();
                return;

            case Busy:
                rejectPtt = true;
                infoMessage = true;
                break;

            case Denied:
            case PTT_Off_Ack:
            case Granted:
                infoMessage = true;
                break;

            case Interrupted:
                Logger.logError(log, "DTMF Interrupted");
                rejectPtt = true;
                break;

            case PTT_Request:
                mediaType = MediaType.Audio;
                requestForFloor = true;
                break;

            case PTV_Request:
                mediaType = MediaType.Video;
                requestForFloor = true;
                break;
        }

        synchronized (lock) {
            // A late off acknowledgement that arrives while a new request is pending or a floor is
            // held is dropped.
            if (ptt == PttMessage.PTT_Off_Ack &&
                    PttState.isActiveOrPending(call.getPttState())) {
                Logger.logDebug(log, String.format("CallDtmfEvent: ignoring callId %s, %s (dtmf %s) - irrelevant", e.callId, ptt.name(), e.dtmf));
                return;
            }
        }

        // The same message within 300 ms counts as a retransmission, so Granted at t=0 and again
        // at t=250 is handled only once.
        if (lastDtmfMessage == ptt && System.currentTimeMillis() - lastDtmfMs <= 300) {
            Logger.logDebug(log, String.format("CallDtmfEvent: ignoring callId %s, %s (dtmf %s) - retransmission", e.callId, ptt.name(), e.dtmf));
            return;
        }

        lastDtmfMs = System.currentTimeMillis();
        lastDtmfMessage = ptt;

        boolean isPttAck;

        // Acknowledgements stop our retransmission, except a Granted that arrives when our floor
        // is not Pending.
        if (!requestForFloor && !rejectPtt) {
            isPttAck = true;

            synchronized (lock) {
                if (isAckMessage(ptt)) {
                    if (ptt.equals(PttMessage.Granted) && call.getPttState() != PttState.Pending) {
                        Logger.logDebug(log, "CallDtmfEvent - got granted (C) when user is not on pending (when start call) - leaving the retransmission timer");
                    } else {
                        stopDtmfRetransmission();
                    }
                }

                // A denial while the floor is neither pending nor active stops the audio
                // transmitter.
                if (ptt == PttMessage.Denied) {
                    cancelPendingTask();
                    if (call.getPttState() != PttState.Pending && call.getPttState() != PttState.Active) {
                        closeTransmitter(MediaType.Audio);
                    }
                }
            }

            // An OFF from the remote is acknowledged.
            if (ptt == PttMessage.OFF) {
                sendDtmf(call.getCallId(), PttMessage.PTT_Off_Ack);
            }

        } else {
            // For floor requests the acceptor decides and the answer is sent at once; an accepted
            // request also starts the keep-alive watch.
            isPttAck = false;
            if (requestForFloor) {
                isPttAck = acceptor.shouldAcceptPtt(this, ptt, priority, firstPttInCall, mediaDisabled);
            }

            synchronized (lock) {
                if (requestForFloor) {
                    cancelCheckTask();
                    sendDtmf(call.getCallId(), isPttAck ? PttMessage.Granted : PttMessage.Denied);
                }

                if (isPttAck) {
                    startWatchActiveSpeaker();
                }
            }
        }

        // incoming is true for the remote's requests and rejections.
        handlePttResponse(e.callId, requestForFloor || rejectPtt, ptt, isPttAck);

        // Except for Busy, Denied, PTT_Off_Ack and Granted, a floor request makes the remote the
        // active speaker and any other message clears it.
        if (!infoMessage)
            handleActiveSpeaker(requestForFloor ? contactId : "", mediaType, "");
    }

    private static final String textContentType = "text/plain";

    @Subscribe
    public void onEvent(InfoMessageEvent e) {
        if (call == null || !call.sameCallId(e.callId)) return;

        Logger.logDebug(log, String.format("CallInfoEvent: callId %s, Handle %s, contentType %s, body %s", e.callId, e.handle, e.contentType, e.body));
        if (settingsModel == null) return;

        synchronized (lock) {
            if (TextUtils.equals(e.contentType, textContentType)) {
                // Only a text/plain body equal to the configured PTT-on text stores its handle.
                // Other text bodies are ignored, and non-text bodies change nothing.
                if (!TextUtils.equals(e.body, settingsModel.getPttOn())) return;

                infoMessageHandle = e.handle;
            }
        }
    }

    @Subscribe
    public void onEvent(FinishCallEvent e) {
        // No call id is checked, so every registered handler finishes on this event.
        finishCallNormally();
    }
}
