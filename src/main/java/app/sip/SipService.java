/*
 * Wraps a single SipAdapter and decides when SIP registration is sent, refreshed or dropped.
 * initializeRefreshThread starts a dedicated handler thread and posts adapter creation to it; only
 * if that adapter initializes does the service subscribe to the general and SIP buses. Until then
 * every forwarding method returns its no-adapter default. start marks the service started and
 * queues a registration on the handler; connection, airplane-mode and register-state events then
 * schedule or cancel delayed refreshes on that handler, or disconnect. The refreshing flag, shared
 * under the object lock, lets only one registration attempt be in flight.
 */
package app.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;

import com.pelberen.sdk.models.ConnectionType;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallExtensionsMap;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterReason;
import com.pelberen.sdk.models.sip.RegisterState;
import com.pelberen.sdk.models.sip.SipStack;

import app.device.ConnectivityMonitor;
import app.device.NetKeeperController;

import app.helpers.EventBusRegistry;

import app.core2.SettingsStore;

import app.intent2.AirplaneModeChangedEvent;

import app.sip.pjsip.PjSipAdapter;

import settings.AccountSettingsChangedEvent;
import settings.SettingsChangedEvent;

import connection.ConnectionChangeEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.sip.events.RefreshRegistrationEvent;
import app.sip.events.RegisterEvent;

import org.greenrobot.eventbus.Subscribe;

public class SipService {

    private static final Logger log = LoggerFactory.getLogger("SipService");

    /**
     * These five fields are package-private and stay null until a subclass fills them;
     * SipServiceImpl sets them before calling initializeRefreshThread.
     */
    Context context;
    ConnectivityManager connectivityManager;
    NetKeeperController sipConfig;
    ConnectivityMonitor networkMonitor;
    SettingsStore accountStore;

    /**
     * Set only when airplane mode stops a started service, so turning airplane mode off restarts
     * it only in that case.
     */
    private boolean needsReconnect;
    /**
     * Assigned on the handler thread and never reset to null; null means creation has not run yet
     * or failed.
     */
    private SipAdapter adapter;

    private Handler handler = null;
    /**
     * True from the moment a register request goes out, or a Registering/Authenticating state
     * arrives, until another register state is reported or sendRegister fails.
     */
    private boolean refreshing = false;
    /**
     * While true, connection-change events are ignored; nothing else reads it.
     */
    private boolean registrationPaused;

    private HandlerThread handlerThread = null;
    private Runnable refreshRunnable;

    /**
     * Set by start, cleared by stop and stopRegistration; the settings, connection and
     * register-state handlers return early while it is false.
     */
    private boolean started;
    private ConnectionType connectionType;


    /**
     * Only PjSip is handled; any other stack returns false and leaves adapter untouched. The new
     * adapter is stored only if initialize succeeds.
     */
    private boolean createAdapter(SipStack stackName) {
        com.pelberen.sdk.common.logging.Logger.logInfo(log, "===== Creating " + stackName.name() + "Sip Adapter =====");
        if (stackName == SipStack.PjSip) {
            SipAdapter created = PjSipAdapter.getInstance(context);
            boolean ok = created.initialize(context);

            if (ok) {
                adapter = created;
                com.pelberen.sdk.common.logging.Logger.logDebug(log, "===== " + stackName.name() + "Sip Adapter Was created successfully =====");
            } else {
                com.pelberen.sdk.common.logging.Logger.logError(log, "===== Failed to create " + stackName.name() + "Sip Adapter =====");
            }

            return ok;
        }

        return false;

    }

    private void initializeAdapter() {
        // Runs on the handler thread. On failure it returns before subscribing, so the service
        // gets no bus events and its public methods keep their no-adapter defaults.
        if (!createAdapter(accountStore.getSettingsModel().getSipStack())) {
            com.pelberen.sdk.common.logging.Logger.logError(log, "initialize() failed to create adapter for " + accountStore.getSettingsModel().getSipStack());
            return;
        }
        EventBusRegistry.registerFor(this, EventBusType.GENERAL, EventBusType.SIP);
    }

    /**
     * Delayed backup after the connection returns: skipped if the adapter already reports
     * Registered when the delay ends.
     */
    private void refreshRegistrationNow() {
        if (this.adapter.getRegisterState() != RegisterState.Registered)
            refreshRegistration(true);
    }

    /**
     * Used by the BadGateway retry; it passes false to sendRegister, whereas start passes true.
     */
    private void refreshUnregistered() {
        refreshRegistration(false);
    }

    private void refreshRegistrationOn() {
        refreshRegistration(true);
    }

    public boolean stopTransmitter(String callId, MediaType senderMediaType) {
        if(adapter == null) return false;
        com.pelberen.sdk.common.logging.Logger.logDebug(log, "dtmf : stopTransmitter for call " + callId);
        return adapter.stopTransmitter(callId, senderMediaType);
    }

    /**
     * started is cleared first, so later connection and register events are ignored even when no
     * adapter exists.
     */
    public synchronized void stop() {
        started = false;
        if (adapter == null) {
            return;
        }
        adapter.stop();
    }

    /**
     * Must run after the dependency fields are set, since it reads sipConfig and the posted
     * initializeAdapter reads accountStore and context. Because creation is posted, adapter is
     * still null when this returns.
     */
    void initializeRefreshThread() {
        if(sipConfig.getNetworkMonitor() != null)
            connectionType = (sipConfig.getNetworkMonitor().getConnectionType());

        handlerThread = new HandlerThread("SipService-RefreshRegistrationThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        if(adapter == null)
            handler.post(()-> initializeAdapter());
    }

    public boolean acceptCall(String callId, boolean supportsNoCopyLink, CallExtensionsMap callOfferExtensions, boolean supportsRtmp) {
        if(adapter == null) return false;
        return adapter.answerCall(callId, supportsNoCopyLink, callOfferExtensions, supportsRtmp);
    }

    public Call makeCall(String to, MediaType mediaType, boolean supportsNoCopyLink, CallExtensionsMap callExtensions, CallExtensionsMap rtcOfferExtensions, boolean supportsRtmp) {
        if(adapter == null) return null;
        return adapter.createCall(to, mediaType, supportsNoCopyLink, callExtensions, rtcOfferExtensions, supportsRtmp);
    }

    public boolean isCallActive(String to) {
        if(adapter == null) return false;
        return adapter.isCallActive(to);
    }

    public void setVideoView(String callId, TextureView remoteView) {
        if(adapter == null) return;
        adapter.setVideoView(callId, remoteView);
    }

    public void endCall(String callId, CallExtensionsMap callExtensions, boolean requestRtcCapabilities) {
        if(adapter == null) return;

        // Ending is refused while the monitor reports no connection; the call is left as it is and
        // the void return gives the caller no sign.
        if(!networkMonitor.getConnected()){
            com.pelberen.sdk.common.logging.Logger.logWarn(log,"endCall(), no internet connection,cannot end call " +callId);
            return;
        }

        adapter.endCall(callId, callExtensions, requestRtcCapabilities);
    }

    /**
     * Delivered on the main thread at priority 10. Settings that change before start are not
     * re-applied later by this handler.
     */
    @Subscribe(priority = 10, threadMode = ThreadMode.MAIN)
    public void onEvent(SettingsChangedEvent settingsChangedEvent) {
        if(adapter == null) return;
        if(!started) return;
        adapter.applySettings(settingsChangedEvent.getSettings(), accountStore.getAccountSettings());
    }


    public RegisterState getRegisterState() {
        if (adapter == null) {
            return RegisterState.NotRegistered;
        }
        return adapter.getRegisterState();
    }

    public boolean setCallMuted(String callId, boolean muted) {
        if(adapter == null) return false;
        return adapter.muteCall(callId, muted);
    }

    public void setMicrophoneMuted(String callId, boolean mic_muted) {
        if(adapter == null) return;
        adapter.setMicMuted(callId, mic_muted);
    }

    /**
     * The parameter shadows the field: the argument is only forwarded to sendRegister, while
     * this.refreshing is the guard checked under the lock.
     */
    protected void refreshRegistration(boolean refreshing) {
        if (adapter == null) {
            return;
        }

        synchronized (this) {
            if (!this.refreshing) {
                // Set before sendRegister, so another caller entering the lock meanwhile sees a
                // refresh in progress. It stays set until onEvent(RegisterEvent) receives a state
                // other than Registering or Authenticating.
                this.refreshing = true;

                com.pelberen.sdk.common.logging.Logger.logInfo(log, "Calling refresh registration");
                EventBusRegistry.getBus(EventBusType.SIP).post(new RefreshRegistrationEvent());

                if (!adapter.sendRegister(refreshing)) {
                    this.refreshing = false;
                }
            } else {
                com.pelberen.sdk.common.logging.Logger.logInfo(log, "Already refreshing registration");
            }
        }
    }

    /**
     * Does nothing while no adapter exists, including before the posted initializeAdapter
     * finishes; started then stays false. Otherwise the registration is sent from the handler
     * thread.
     */
    public synchronized void start() {
        if (this.adapter == null) {
            return;
        }

        started = true;
        handler.post(()-> refreshRegistrationOn());
    }

    public void updateCall(String to, CallExtensionsMap callCommandExtensionsMap, int transferTransactionId) {
        if(adapter == null) return;
        adapter.updateCall(to, callCommandExtensionsMap, transferTransactionId);
    }

    public boolean sendRtpDtmf(String destinationUri, String message){
        if(adapter == null) return false;
        return adapter.sendMessage(destinationUri, message);
    }

    public String sendInfoDtmf(String callId, String tag){
        if(adapter == null) return null;
        return adapter.getCallInfo(callId, tag);
    }

    public void setRegistrationPaused(boolean registrationPaused) {
        this.registrationPaused = registrationPaused;
    }

    /**
     * Unlike stop, this only unregisters and keeps the adapter, so start can register again.
     */
    public synchronized void stopRegistration()
    {
        started = false;
        if (adapter == null) {
            return;
        }

        adapter.unregister();
    }

    public boolean startTransmitter(String callId, MediaType senderMediaType, boolean isLocal) {
        if(adapter == null) return false;
        com.pelberen.sdk.common.logging.Logger.logDebug(log, "dtmf : startTransmitter for call " + callId);
        return adapter.startTransmitter(callId, senderMediaType, isLocal);
    }

    @Subscribe(priority = 10, threadMode = ThreadMode.MAIN)
    public void onEvent(AccountSettingsChangedEvent event) {
        if(adapter == null) return;
        if(!started) return;
        adapter.applySettings(accountStore.getSettingsModel(), event.getAccountSettings());
    }

    /**
     * Holds the object lock, so it cannot interleave with start, stop or the RegisterEvent
     * handler. started is only set once an adapter exists, so adapter is non-null past the first
     * check.
     */
    @Subscribe
    public synchronized void onEvent(ConnectionChangeEvent event) {

        if (!started || registrationPaused) {
            return;
        }

        com.pelberen.sdk.common.logging.Logger.logDebug(log, String.format("ConnectionChangeEvent:  is connected %s, is changed %s, is refreshing %s, register state %s",
                event.getNetworkInfo().isConnected(),
                networkMonitor.hasDataChanged(),
                refreshing,
                adapter.getRegisterState()));

        // Acts only when the network monitor reports a change; the event's own connected flag is
        // consulted after that.
        if (networkMonitor.hasDataChanged()) {
            if (!event.getNetworkInfo().isConnected()) {
                com.pelberen.sdk.common.logging.Logger.logDebug(log,"ConnectionChangeEvent: lost connection");
                // This service is subscribed on the SIP bus, so the sticky Terminated event posted
                // next also reaches onEvent(RegisterEvent) and clears refreshing; being sticky, it
                // is also delivered to subscribers that register later.
                adapter.disconnect();
                EventBusRegistry.getBus(EventBusType.SIP).postSticky(new RegisterEvent(RegisterState.Terminated, adapter.getRegistrationId(), RegisterReason.None));
            } else {
                if(refreshing || adapter.getRegisterState() == RegisterState.Registered) {
                    com.pelberen.sdk.common.logging.Logger.logDebug(log, "ConnectionChangeEvent: connection back, but not calling refresh register, already refreshing registration");
                }
                else {
                    com.pelberen.sdk.common.logging.Logger.logDebug(log,"ConnectionChangeEvent: connection is back, scheduling backup registration refresh in 10 sec");
                    refreshRunnable = () -> refreshRegistrationNow();
                    // Clears every pending handler task first, so repeated reconnect events leave
                    // one backup refresh, due after 10*1000 = 10000 ms.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(refreshRunnable, 10*1000);
                }
            }
        } else {
            com.pelberen.sdk.common.logging.Logger.logDebug(log,"ConnectionChangeEvent: connection not changed");
        }
    }

    @Subscribe
    public void onEvent(AirplaneModeChangedEvent event) {
        if (!event.enabled) {
            if (needsReconnect) {
                needsReconnect = false;
                start();
            }
        } else {
            if (started) {
                needsReconnect = true;
                stop();
            }
        }
    }

    @Subscribe
    public synchronized void onEvent(RegisterEvent event) {
        if (!started || event == null || adapter == null) return;

        RegisterState state = event.state;
        // Registering and Authenticating mean an attempt is under way; any other state ends it,
        // and Registered also cancels the queued backup refresh.
        if (state == RegisterState.Registering || state == RegisterState.Authenticating) {
            refreshing = true;
        } else {
            refreshing = false;
            if (state == RegisterState.Registered) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        // BadGateway with a network available replaces pending work with one refresh 500 ms later.
        // If the reported state was not Registering or Authenticating, refreshing was just cleared
        // above, so that retry passes the guard.
        if (event.reason == RegisterReason.BadGateway && networkMonitor.isNetworkAvailable()) {
            com.pelberen.sdk.common.logging.Logger.logInfo(log,"RegistrationStateChangedEvent: BadGateway, calling refresh registration");
            handler.removeCallbacksAndMessages(null);
            refreshRunnable = () -> refreshUnregistered();
            handler.postDelayed(refreshRunnable,500);
        }
    }
}
