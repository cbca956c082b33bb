/*
 * Adapts the app's SIP interface to the pjsua2 library and turns library callbacks into events on
 * the SIP or general event bus. The public SipAdapter methods look up a SipCall in activeCalls by
 * its decimal id string. They hand the native work to a single-thread executor, either blocking
 * for a result or firing and forgetting. The thread that ran createEndpoint is remembered as
 * sipThread, and code already on it runs inline. Calls must come in order: initialize creates the
 * endpoint; applySettings then initialises the library, transports, codecs and account; only then
 * can registration, calls and media control work.
 */
package app.sip.pjsip;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;

import com.pelberen.sdk.R;
import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.AccountSettings;
import com.pelberen.sdk.models.ActiveSpeakerNotification;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallExtensionsMap;
import com.pelberen.sdk.models.sip.CallState;
import com.pelberen.sdk.models.sip.CallStateReason;
import com.pelberen.sdk.models.sip.ClientVersion;
import com.pelberen.sdk.models.sip.MediaState;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterReason;
import com.pelberen.sdk.models.sip.RegisterState;
import com.pelberen.sdk.models.sip.TransportType;
import com.pelberen.sdk.services.sip.pj.models.IPjSipCallbacks;
import com.pelberen.sdk.services.sip.pj.models.LogLevel;
import com.pelberen.sdk.services.sip.pj.models.SipAccount;
import com.pelberen.sdk.services.sip.pj.models.SipCall;
import com.pelberen.sdk.services.sip.pj.models.SipEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.helpers.ActiveSpeakerNotificationParser;
import app.helpers.EventBusRegistry;
import app.helpers.FileUtils;
import app.helpers.ListUtils;
import app.helpers.PttAudioHelper;
import app.helpers.SipUri;
import app.helpers.StreamStatFormatter;

import app.sip.SipAdapter;
import app.sip.events.AmplitudeEvent;
import app.sip.events.ActiveSpeakerEvent;
import app.sip.events.AudioSubsystemErrorEvent;
import app.sip.events.CallMembersEvent;
import app.sip.events.CallStateEvent;
import app.sip.events.DtmfEvent;
import app.sip.events.IncomingCallEvent;
import app.sip.events.InfoMessageEvent;
import app.sip.events.MediaStateEvent;
import app.sip.events.RegisterEvent;
import app.sip.events.RtcpStatsEvent;
import logging.LogEvent;

import app.core2.DeviceConfigLoader;
import app.core2.SettingsManager;
import app.core2.SettingsStore;
import app.core2.SoundManager;

import org.pjsip.PjCameraInfo2;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.CodecFmtp;
import org.pjsip.pjsua2.CodecFmtpVector;
import org.pjsip.pjsua2.CodecOpusConfig;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.MediaSize;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallRxReinviteParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnIpChangeProgressParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipMediaType;
import org.pjsip.pjsua2.SipMultipartPart;
import org.pjsip.pjsua2.SipMultipartPartVector;
import org.pjsip.pjsua2.SipTransaction;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.StreamStat;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.VidCodecParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pj_qos_params;
import org.slf4j.LoggerFactory;

/**
 * The call maps and the transport map are raw collections whose values are cast back on every
 * read, so these warnings are silenced for the whole class.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PjSipAdapter implements SipAdapter, IPjSipCallbacks {
    private final static org.slf4j.Logger log = LoggerFactory.getLogger("PjSipAdapter");

    static {
        // Loads the shared C++ runtime once, when the class is loaded. A failure is only logged,
        // so class loading and construction go on either way.
        try {
            System.loadLibrary("c++_shared");
            Logger.logInfo(log, "Libraries loaded");
        } catch (NullPointerException | UnsatisfiedLinkError | SecurityException e) {
            Logger.logInfo(log, "Failed Libraries loaded "+e);
        }
    }

    private Context context;
    private String sdkVersion;
    private static int unusedCountB = -1;
    private static int unusedCountC = -1;

    // Keys are decimal call ids produced by Integer.toString, and values are SipCall objects.
    // createIncomingCall and makeCall add entries. hangupCall or a Disconnected call state removes
    // them, and every public per-call method fails early when the id is absent.
    private ConcurrentHashMap activeCalls;
    // Calls that hangupCall ended locally are parked here until onCallState sees them reach
    // Disconnected and removes them.
    private ConcurrentHashMap endedCalls;
    // Maps a TransportType to the pjsua2 transport id created for it in the first applyConfig. A
    // transport whose creation threw has no entry. Only one of SSL or TLS gets an entry, depending
    // on the configured type at that moment.
    private HashMap transportIds;
    // Static and shared with the static helpers below, such as registerThread and the native level
    // setters. It is created in createEndpoint on the executor thread.
    private static SipEndpoint endpoint;
    // The executor thread that created the endpoint. executeOnSipThread and runOnSipThread compare
    // against it and call inline, because a single-thread executor that waits on a task it has
    // queued to itself would never finish.
    private static Thread sipThread;
    private static ExecutorService executor;
    private SipAccount account;
    private AccountConfig accountConfig;
    private EpConfig epConfig;
    // Set only by the TLS transport step of the first applyConfig. While false, any SSL or TLS
    // setting is downgraded to TCP before the account is configured.
    private boolean tlsTransportReady;
    private TransportConfig transportConfig;
    private boolean rtpStatsEnabled = false;
    private PjLogWriter logWriter;
    // Stays null until refreshRegistrationInternal, onRegState or disconnect assigns it;
    // getRegisterState returns it as is.
    private RegisterState registerState = null;
    // Stays empty until refreshRegistrationInternal modifies the account after a password or
    // display name change. It then holds the auth URI built from the user name and register
    // domain, which getRegistrationId returns.
    private String contactAddress = "";
    // Snapshot of the credentials last written into accountConfig. refreshRegistrationInternal
    // compares it with the stored account settings to decide between modifying the account and a
    // plain refresh.
    private String lastPassword;
    // Set when audio starts with separate transmission and cleared when the last active call stops
    // audio. While false, onCallMediaState puts the sound device into mode 1.
    private boolean micOpened;
    private String lastDisplayName = "";
    // Null before the first 200 REGISTER response, and empty after one whose received address
    // could not be read. onRegState reconnects all calls when a later response reports a different
    // address.
    private String lastContactAddress = null;
    // Voice-activity polling state. The main-looper handler and the zero-level counter are shared
    // with the polling Runnable through the static accessors below. onCallState resets them when a
    // call disconnects.
    private Handler handler;
    private int consecutiveZeroLevels = 0;
    private boolean firstVoiceDetected = false;
    private String lastCodecId = "";

    SettingsStore settingsStore;

    SoundManager soundManager;

    CameraManager cameraManager;

    // True until the first applyConfig gets past the one-time setup. That setup creates the
    // endpoint config, transports, account config and video codec settings exactly once.
    boolean configPending = true;

    private static PjSipAdapter instance;

    /**
     * Process-wide adapter on the application context, with its settings, sound and camera
     * services set.
     */
    public static synchronized PjSipAdapter getInstance(Context context) {
        // Created once under the class lock, and later calls ignore their context argument. The
        // instance only has its services wired here, so initialize and applySettings must still
        // run before any SIP work.
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            PjSipAdapter adapter = new PjSipAdapter();
            adapter.settingsStore = SettingsManager.getInstance(appContext);
            adapter.soundManager = DeviceConfigLoader.getInstance(appContext);
            adapter.cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
            instance = adapter;
        }
        return instance;
    }

    // Runs on the SIP thread through applySettings. Stored settings from settingsStore serve as
    // the baseline: identity, proxy and transport are rewritten only where they differ from the
    // arguments, or on the first run. The account is rebuilt only if one of those changed. Returns
    // false for a null model, a failed libInit or a failed libStart, and true otherwise.
    private synchronized boolean applyConfig(SettingsModel model, AccountSettings accountSettings) {
        if (model == null) {
            return false;
        }

        if (configPending) {
            // epConfig, transportConfig and logWriter are created only in this first-run block.
            // Later calls reuse and modify these same objects.
            epConfig = new EpConfig();
            PjCameraInfo2.SetCameraManager(cameraManager);
            transportConfig = new TransportConfig();
            transportConfig.setPort(model.getTransportPort());
            LogConfig log_cfg = epConfig.getLogConfig();
            logWriter = new PjLogWriter();
            log_cfg.setWriter(logWriter);

            // drop decor flags 0x80 and 0x100 from the log lines
            log_cfg.setDecor(log_cfg.getDecor() & ~(1 << 7 | 1 << 8));

            UaConfig ua_cfg = epConfig.getUaConfig();
            // Library work is not confined to one main thread. That is why every method here that
            // calls into pjsua2 from a Java thread first calls registerThread.
            ua_cfg.setMainThreadOnly(false);
            ua_cfg.setThreadCnt(1);
            ua_cfg.setUserAgent("android " + sdkVersion);

            // When libInit throws, configPending stays true, so the next applySettings repeats the
            // whole first-run setup.
            try {
                endpoint.libInit(epConfig);
            } catch (Exception e) {
                return false;
            }

            // The same QoS settings are attached to transportConfig, so the UDP, TCP and TLS
            // transports created from it all carry them.
            pj_qos_params QosParams = new pj_qos_params();
            QosParams.setDscp_val((short) 0x28);
            QosParams.setFlags((short) 1); //PJ_QOS_PARAM_HAS_DSCP

            transportConfig.setQosParams(QosParams);
            // A UDP or TCP creation failure is only logged. No id is stored, so a later
            // setTransportId for that type is skipped and the account keeps its previous
            // transport.
            int udpTransportId = -1;
            try {
                udpTransportId = endpoint.transportCreate(
                        1, // UDP
                        transportConfig);
                transportIds.put(TransportType.UDP, udpTransportId);
            } catch (Exception e) {
                Logger.logWarnWithThrowable(log, "applyConfig(): Error:", e);
            }

            int tcpTransportId = -1;
            try {
                tcpTransportId = endpoint.transportCreate(
                        2, // TCP
                        transportConfig);
                transportIds.put(TransportType.TCP, tcpTransportId);
            } catch (Exception e) {
                Logger.logWarnWithThrowable(log, "applyConfig(): Error:", e);
            }

            try {
                // TLS listens on the base port plus one, for example 5061 when the transport port
                // is 5060. The port is put back to the base value after this block, so
                // transportConfig ends with the base port.
                int port = model.getTransportPort() + 1;
                transportConfig.setPort(port);

                TlsConfig tlsConfig = new TlsConfig();
                TransportType transportType = TransportType.SSL;
                // The configured type decides both the TLS parameters and whether the new
                // transport id is stored under TLS or under SSL.
                if (model.getSipTransportType() == TransportType.TLS) {
                    tlsConfig.setMethod(33);
                    tlsConfig.setProto(0x0010);
                    transportType = TransportType.TLS;
                } else {
                    tlsConfig.setMethod(30);
                    tlsConfig.setProto(0x0002);
                }
                // The CA certificate is copied from the app's raw resources into internal storage,
                // because the TLS config takes a file path, not a resource.
                String certificatePath = FileUtils.saveRawFileToInternalStorage(context,
                        R.raw.certca, "certca.crt");
                tlsConfig.setCaListFile(certificatePath);
                // Server verification is read from the stored settings model, not from the model
                // passed in.
                boolean isVerifyTlsCertificatesNeeded = settingsStore.getSettingsModel().isVerifySipCertificate();
                tlsConfig.setVerifyServer(isVerifyTlsCertificatesNeeded);

                transportConfig.setTlsConfig(tlsConfig);
                int tlsTransportId = endpoint.transportCreate(
                        3, // TLS
                        transportConfig);
                // Set only after transportCreate returns. Any exception earlier in the block,
                // including the certificate copy, leaves TLS unavailable and triggers the TCP
                // downgrade below.
                tlsTransportReady = true;
                transportIds.put(transportType, tlsTransportId);
            } catch (Exception e) {
                tlsTransportReady = false;
                Logger.logWarnWithThrowable(log, "applyConfig(): Error:", e);
            }

            transportConfig.setPort(model.getTransportPort());


            // Built once and then changed in place by later calls. startEndpointIfNeeded and
            // refreshRegistrationInternal pass this same object to the account.
            accountConfig = new AccountConfig();
            accountConfig.getVideoConfig().setDefaultCaptureDevice(1);
            accountConfig.getVideoConfig().setAutoShowIncoming(true);
            accountConfig.getVideoConfig().setStartKeyframeCount(5);
            accountConfig.getVideoConfig().setStartKeyframeInterval(1000);
            accountConfig.getVideoConfig().setRateControlMethod(1);

            accountConfig.getSipConfig().setAuthInitialEmpty(false);

            AccountRegConfig regConfig = accountConfig.getRegConfig();
            // Registration lasts 600 seconds (10 minutes converted by TimeUnit), with the refresh
            // delay set to 180 seconds. Failed registrations retry every 3 seconds, including the
            // first retry, with no random spread.
            regConfig.setTimeoutSec(TimeUnit.MINUTES.toSeconds(10));
            accountConfig.getRegConfig().setDelayBeforeRefreshSec(TimeUnit.MINUTES.toSeconds(3));
            accountConfig.getRegConfig().setRetryIntervalSec(3);
            accountConfig.getRegConfig().setFirstRetryIntervalSec(3);
            accountConfig.getRegConfig().setRandomRetryIntervalSec(0);

            accountConfig.getCallConfig().setTimerUse(3);
            accountConfig.getNatConfig().setSipStunUse(0);
            accountConfig.getNatConfig().setIceEnabled(true);
            accountConfig.getNatConfig().setSdpNatRewriteUse(1);

            pj_qos_params MediaTransportParams = new pj_qos_params();
            MediaTransportParams.setDscp_val((short) 0x2E);
            MediaTransportParams.setFlags((short) 1); //PJ_QOS_PARAM_HAS_DSCP

            accountConfig.getMediaConfig().getTransportConfig().setQosParams(MediaTransportParams);
            accountConfig.getMediaConfig().setSrtpSecureSignaling(1);
            accountConfig.getMediaConfig().setStreamKaEnabled(true);
            accountConfig.getMediaConfig().setSrtpUse(1);
            // After an IP change, calls stay up and transports are not shut down. Calls are
            // re-invited with the given flags instead.
            accountConfig.getIpChangeConfig().setHangupCalls(false);
            accountConfig.getIpChangeConfig().setShutdownTp(false);
            accountConfig.getIpChangeConfig().setReinviteFlags(114L);

            // Unlike the transport steps, a failure here is rethrown unchecked. This skips the
            // rest of applyConfig and leaves configPending true.
            try {
                //start in speaker mode
                endpoint.audDevManager().setSndDevMode(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // RTP statistics logging follows the latest settings on every call. onRxRtcp reads this
        // flag.
        rtpStatsEnabled = model.isEnableRtpStatistics();

        //check for transport type
        if (!tlsTransportReady && (model.getSipTransportType() == TransportType.SSL || model.getSipTransportType() == TransportType.TLS)) {
            model.setSipTransportType(TransportType.TCP);
            //also change proxy port if needed
            if (model.getProxyPort().equals("5061")) {
                model.setProxyPort("5060");
            }
        }

        LogLevel level = CallConverter.toPjLogLevel(model.getLogLevel());
        epConfig.getLogConfig().setLevel(level.get());
        epConfig.getLogConfig().setConsoleLevel(level.get());

        // A field counts as changed only when it differs between these stored values and the
        // arguments.
        SettingsModel currentModel = settingsStore.getSettingsModel();
        AccountSettings currentAccountSettings = settingsStore.getAccountSettings();

        boolean initialize = configPending;
        // The account identity and credentials are rebuilt on the first run, or when the registrar
        // flag, domain, port, user name, password or display name differ.
        if (configPending ||
                model.isUseRegistrar() != currentModel.isUseRegistrar() ||
                !ListUtils.areEqual(currentModel.getRegisterDomain(), model.getRegisterDomain()) ||
                !ListUtils.areEqual(currentModel.getRegisterPort(), model.getRegisterPort()) ||
                !ListUtils.areEqual(currentAccountSettings.getUserName(), accountSettings.getUserName()) ||
                !ListUtils.areEqual(currentAccountSettings.getPassword(), accountSettings.getPassword()) ||
                !ListUtils.areEqual(currentAccountSettings.getDisplayName(), accountSettings.getDisplayName())
        ) {
            initialize = true;
            String userId = SipUri.buildUri(accountSettings.getUserName(), model.getRegisterDomain(), false, false);
            String password = accountSettings.getPassword();

            // Example: register domain "host" and port "5060" give "host:5060" before
            // SipUri.applyScheme adjusts it. The result becomes the registrar URI.
            String regId = String.format("%s:%s", model.getRegisterDomain(), model.getRegisterPort());
            regId = SipUri.applyScheme(regId, false);
            String displayName = accountSettings.getDisplayName();
            if (displayName != null) {
                // Each double quote becomes a backslash and quote, so `Desk "2"` turns into `Desk
                // \"2\"`. The name then stays inside the quoted display part of the id URI. A null
                // name becomes empty.
                displayName = displayName.replaceAll("\"", java.util.regex.Matcher.quoteReplacement("\\\""));
            } else {
                displayName = "";
            }
            String authName = SipUri.applyScheme(userId, false);
            // Produces an id of the form "name" <uri>, with the display name in quotes and the
            // auth URI in angle brackets.
            String acc_id = String.format("\"%s\" <%s>", displayName, authName);
            accountConfig.setIdUri(acc_id);
            accountConfig.getRegConfig().setRegistrarUri(regId);
            AuthCredInfoVector authCreds = accountConfig.getSipConfig().getAuthCreds();
            authCreds.clear();
            // The credentials list is always cleared, and Digest credentials for the register
            // domain are added only when the registrar is used. Without a registrar the account
            // has none.
            if (model.isUseRegistrar()) {
                authCreds.add(new AuthCredInfo("Digest", model.getRegisterDomain(), userId, 0, password));
            }
            // Records the values just applied, so refreshRegistrationInternal sees no change until
            // the stored password or display name differ.
            lastPassword = password;
            lastDisplayName = accountSettings.getDisplayName();
        }

        String currentProxy = "";
        String newProxy = "";

        // Each proxy string stays empty while its side has the proxy off. Switching the proxy off
        // therefore compares a non-empty URI with "" and clears the list below.
        if (configPending || currentModel.getUseProxy()) {
            currentProxy = buildSipUri(currentModel.getOrganizationUrls().getProxyDomain(), currentModel.getProxyPort(), currentModel.getSipTransportType());
        }

        if (model.getUseProxy()) {
            if (!tlsTransportReady && (model.getSipTransportType() == TransportType.SSL || model.getSipTransportType() == TransportType.TLS)) {
                model.setSipTransportType(TransportType.TCP);
            }
            newProxy = buildSipUri(model.getOrganizationUrls().getProxyDomain(), model.getProxyPort(), model.getSipTransportType());
        }

        // The proxy list is replaced, not appended to. A non-empty proxy gets ";hide" added, for
        // example "sip:proxy:5061;transport=tls;hide". An empty newProxy leaves the list empty.
        if (configPending || !ListUtils.areEqual(currentProxy, newProxy)) {
            initialize = true;
            String hideProxy = newProxy + ";hide";
            StringVector proxies = accountConfig.getSipConfig().getProxies();
            proxies.clear();
            if (!newProxy.isEmpty()) {
                proxies.add(hideProxy);
            }
        }

        // The transport id and SRTP mode change only on the first run or when the transport type
        // differs from the stored one.
        if (configPending || currentModel.getSipTransportType() != model.getSipTransportType()) {
            Integer transportId = (Integer) transportIds.get(model.getSipTransportType());
            if (transportId != null) {
                accountConfig.getSipConfig().setTransportId(transportId);
            }

            // Secure transports get SRTP use 2 with secure signaling 1. UDP and TCP get 0 for
            // both, replacing the values set in the first-run block.
            if (model.getSipTransportType() == TransportType.SSL || model.getSipTransportType() == TransportType.TLS) {
                accountConfig.getMediaConfig().setSrtpUse(2);
                accountConfig.getMediaConfig().setSrtpSecureSignaling(1);
            } else {
                accountConfig.getMediaConfig().setSrtpUse(0);
                accountConfig.getMediaConfig().setSrtpSecureSignaling(0);
            }
        }

        // Audio codec priorities are reset and reapplied on every call. The video codec is
        // configured only on the first run.
        configureAudioCodecs(model);
        if (configPending) {
            configureVideoCodec(model);
        }
        // Cleared before the account starts, so a failed libStart or an empty user name does not
        // repeat the transport and codec setup on the next call.
        configPending = false;

        // These reach runOnSipThread while already on the SIP thread, so they run inline before
        // the account is started.
        setMicrophoneLevel(model.getMicrophoneLevel()); //PJSUA SIP OUT LEVEL
        setPjLevel(model.getGainVolume()); //PJSUA SIP IN LEVEL

        // With an empty user name the method logs an error yet returns true, and account keeps its
        // old value (null on the first run). createCall then refuses to dial.
        if (initialize) {
            if (!TextUtils.isEmpty(accountSettings.getUserName())){
                return startEndpointIfNeeded();
            } else {
                Logger.logError(log, "ApplyConfig() - Could not initialize PJ, provided userName is empty!");
                return true;
            }
        } else {
            Logger.logInfo(log, "ApplyConfig() - not initializing PJ, registration parameters were not changed");
        }

        return true;
    }

    // Examples: ("proxy", "5060", UDP) gives "sip:proxy:5060"; TCP adds ";transport=tcp". Both TLS
    // and SSL give "sip:proxy:5061;transport=tls" when the port is "5061".
    private String buildSipUri(String domain, String port, TransportType transportType) {
        String uri = String.format("sip:%s:%s", domain, port);
        if (transportType != TransportType.UDP) {
            String transport = transportType.name().toLowerCase();
            // SSL is announced as TLS transport
            uri = uri + ";transport=" + (transportType == TransportType.SSL ? TransportType.TLS.name().toLowerCase() : transport);
        }
        return uri;
    }

    private void configureAudioCodecs(SettingsModel model) {
        try {
            // Every codec is first set to priority 0, which disables it in pjsua2. Only the codecs
            // enabled below are active afterwards, and a null model leaves them all disabled.
            endpoint.codecSetPriority("*", (short) 0);
        } catch (Exception e) {
            Logger.logError(log, "Error when trying to reset audio codec: " + e);
        }

        if (model == null) {
            return;
        }

        // Higher priority is preferred: OPUS 255 ranks first, AMR and AMR-WB 254, and PCMA and
        // PCMU 128.
        if (model.getUsePCMA()) {
            setAudioCodec("PCMA/8000", (short) 128);
        }
        if (model.getUsePCMU()) {
            setAudioCodec("PCMU/8000", (short) 128);
        }
        if (model.getUseAMR()) {
            setAudioCodec("AMR", (short) 254);
        }
        if (model.getUseAMR_WB()) {
            setAudioCodec("AMR-WB", (short) 254);
        }
        if (model.getUseOPUS()) {
            setAudioCodec("OPUS", (short) 255);
            configureOpusCodec();
        }
    }

    private void setAudioCodec(String codecId, short priority) {
        Logger.logDebug(log, "setAudioCodec: " + codecId + " with priority: " + (int) priority);
        try {
            endpoint.codecSetPriority(codecId, priority);
        } catch (Exception e) {
            Logger.logDebug(log, "Error when trying to set codec priority" + codecId + ": " + e);
        }
    }

    // Reads the current Opus configuration, changes only the channel count, and writes it back.
    // Failures are logged and leave Opus at its previous setting.
    private void configureOpusCodec() {
        try {
            CodecOpusConfig codecOpusConfig = endpoint.getCodecOpusConfig();
            // mono
            codecOpusConfig.setChannel_cnt(1);
            endpoint.setCodecOpusConfig(codecOpusConfig);
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "configureOpusCodec(): Error:", e);
        }
    }

    private void configureVideoCodec(SettingsModel model) {
        try {
            CodecFmtpVector fmtpVector = new CodecFmtpVector();
            CodecFmtp fmtp = new CodecFmtp();
            fmtp.setName("profile-level-id");
            fmtp.setVal("42C01E");
            fmtpVector.add(fmtp);

            // pick the first H264 codec
            for (int i = 0; i < endpoint.videoCodecEnum2().size(); i++) {
                lastCodecId = endpoint.videoCodecEnum2().get(i).getCodecId();
                if (lastCodecId.startsWith("H264")) {
                    break;
                }
            }
            Logger.logDebug(log, "configureVideoCodec(): codecId: " + lastCodecId);

            // The same fmtp list is used for encoding and decoding, and setIgnoreFmtp(true) is set
            // as well.
            VidCodecParam videoCodecParam = endpoint.getVideoCodecParam(lastCodecId);
            videoCodecParam.setDecFmtp(fmtpVector);
            videoCodecParam.setEncFmtp(fmtpVector);
            videoCodecParam.getEncFmt().setWidth(model.getVideoSize().getWidth());
            videoCodecParam.getEncFmt().setHeight(model.getVideoSize().getHeight());
            // Frame rate is fpsNum divided by fpsDenum, 20/1 = 20 frames per second. The bit rate
            // is held at 768000 for both maximum and average, with an encoder MTU of 1316.
            videoCodecParam.getEncFmt().setFpsDenum(1);
            videoCodecParam.getEncFmt().setFpsNum(20);
            videoCodecParam.getEncFmt().setMaxBps(768000L);
            videoCodecParam.getEncFmt().setAvgBps(768000L);
            videoCodecParam.setEncMtu(1316L);
            videoCodecParam.getDecFmt().setWidth(model.getVideoSize().getWidth());
            videoCodecParam.getDecFmt().setHeight(model.getVideoSize().getHeight());
            videoCodecParam.setPacking(1);
            videoCodecParam.setIgnoreFmtp(true);
            endpoint.setVideoCodecParam(lastCodecId, videoCodecParam);
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "configureVideoCodec(): Error:", e);
        }
    }

    // Always replaces the account with a new one built from accountConfig. libStart is called only
    // when libGetState() returns 2; otherwise only the account changes. A null account from
    // createAccount still yields true.
    private boolean startEndpointIfNeeded() {
        //create account
        account = createAccount(accountConfig);
        if (endpoint.libGetState() == 2) {
            try {
                endpoint.libStart();
            } catch (Exception e) {
                Logger.logError(log, e.toString());
                return false;
            }
        }
        return true;
    }


    // The previous account is deleted first, and an error doing so is only logged. The new account
    // is created as the default. On failure the method returns null, which callers store into
    // account.
    private SipAccount createAccount(AccountConfig config) {
        try {
            if (account != null) {
                account.delete();
            }
        } catch (Exception e) {
            Logger.logError(log, e.toString());
        }
        SipAccount newAccount = new SipAccount(this);
        try {
            newAccount.create(config, true);
        } catch (Exception e) {
            Logger.logError(log, "createAccount(): Error: " + e);
            return null;
        }
        return newAccount;
    }

    //=============== Putting data into headers ==================================================================================
    private SipTxOption buildTxOption(CallExtensionsMap headers, CallExtensionsMap mimeParts) {
        SipTxOption option = new SipTxOption();
        if (headers != null && !headers.isEmpty()) {
            SipHeaderVector headersVector = new SipHeaderVector();

            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = headers.get(key);
                SipHeader header = new SipHeader();
                header.setHName(key);
                header.setHValue(value);
                headersVector.add(header);
            }
            option.setHeaders(headersVector);
        }

        // Each MIME entry becomes one part whose content type has only its type set from the key,
        // with the value as body. The whole message is then declared multipart/mixed.
        if (mimeParts != null && !mimeParts.isEmpty()) {
            SipMultipartPartVector parts = new SipMultipartPartVector();
            Iterator<String> iter = mimeParts.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = mimeParts.get(key);

                SipMultipartPart part = new SipMultipartPart();

                SipMediaType type = new SipMediaType();
                type.setType(key);

                part.setContentType(type);
                part.setBody(value);

                parts.add(part);
            }

            SipMediaType contentType = new SipMediaType();
            contentType.setType("multipart");
            contentType.setSubType("mixed");

            option.setMultipartContentType(contentType);
            option.setMultipartParts(parts);
        }

        return option;
    }



    // Blocks the caller until the callable finishes on the SIP thread, or runs it inline when
    // already there. Any exception is logged and yields null. Callers read null as failure:
    // Boolean.TRUE.equals gives false, and createCall or sendInfoMsg pass null on.
    private Object executeOnSipThread(Callable callable) {
        if (Thread.currentThread() == sipThread) {
            try {
                return callable.call();
            } catch (Exception e) {
                Logger.logWarnWithThrowable(log, "execute() Exception on SIP thread ", e);
            }
            return null;
        }

        Future result = executor.submit(callable);
        try {
            return result.get();
        } catch (InterruptedException e) {
            Logger.logWarnWithThrowable(log, "execute() " + result.hashCode() + " InterruptedException ", e);
        } catch (ExecutionException e) {
            Logger.logWarnWithThrowable(log, "execute() " + result.hashCode() + " ExecutionException ", e);
        }
        return null;
    }

    // Fire and forget: off the SIP thread the Future is dropped, so callers get neither the result
    // nor any exception. On the SIP thread the callable runs inline and its exceptions are
    // ignored.
    private void runOnSipThread(Callable callable) {
        if (Thread.currentThread() == sipThread) {
            try {
                callable.call();
            } catch (Exception e) {

            }
            return;
        }
        executor.submit(callable);
    }

    //=====================================================================================================
    public SipCall createIncomingCall(int call_id) {
        SipCall call = new SipCall(account, call_id, false, this);
        activeCalls.put(Integer.toString(call_id), call);
        return call;
    }


    // Deletes the native call object. It runs only through scheduleCallCleanup once a call has
    // disconnected.
    private static Void hangUpCallNative(SipCall call) {
        registerThread();
        call.delete();
        return null;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam param) {
        SipCall call = createIncomingCall(param.getCallId());
        Logger.logDebug(log, "onIncomingCall: " + call.getId());

        try {
            Call incomingCall = CallConverter.convert(call);
            // If the call cannot be converted, it is rejected with status 500 and no
            // IncomingCallEvent is posted.
            if (incomingCall == null) {
                Logger.logError(log, "Failed to parse pjsip call object, hangup");

                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(500);
                try {
                    call.hangup(prm);
                } catch (Exception e) {
                    Logger.logError(log, "Failed to hangup the calls");
                }

                return;
            }
            // X- headers, the caller's X-Version and telephone-event support all come from the
            // full INVITE text before the event is posted. An exception anywhere here is logged
            // and suppresses the event.
            String message = param.getRdata().getWholeMsg();
            CallExtensionsMap headers = parseXHeaders(message);
            incomingCall.getHeaderExtensions().putAll(headers);
            incomingCall.setClientVersion(parseClientVersion(message));
            incomingCall.setSupportTelephoneEvent(checkTelephoneEvent(message)); // telephone event support

            incomingCall.setCallState(CallState.Incoming);
            EventBusRegistry.getBus(EventBusType.SIP).post(new IncomingCallEvent(incomingCall));
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Error while getting call info", e);
        }

    }



    // Applies the level to the playback device port. Errors are ignored, so a missing audio device
    // leaves the level unchanged.
    private static Void setPlaybackLevelNative(float nativePlaybackLevel) {
        registerThread();
        try{
            AudioMedia audioMedia = endpoint.audDevManager().getPlaybackDevMedia();
            audioMedia.adjustRxLevel(nativePlaybackLevel);
        } catch (Exception unused){}

        return null;
    }

    // change mic level
    private static Void setMicrophoneLevelNative(float value) {
        registerThread();
        try{
            float nativeMicLevel = value;
            // Zero and negative requests both end up as 0, and only negative values are actually
            // changed. Values above 1 pass through unchanged.
            if (nativeMicLevel <= 0) {
                Logger.logWarn(log, "setMicrophoneLevel requested level is less then zero, setting to zero");
                nativeMicLevel = 0;
            }
            AudioMedia audioMedia = endpoint.audDevManager().getPlaybackDevMedia();
            audioMedia.adjustTxLevel(nativeMicLevel);
        } catch (Exception unused){}
        return null;
    }

    // Maps 0..100 linearly onto 0.01..5.0: level 0 gives 0.01, 50 gives 2.505 and 100 gives 5.0.
    // Values outside the range are not clamped, so 200 gives 9.99.
    public void setPjLevel(int level) {
        float nativePlaybackLevel = 0.01f + ((4.99f*level) / 100);
        Logger.logTrace(log, "setPJLevel level " + nativePlaybackLevel);
        runOnSipThread(() -> {
            return setPlaybackLevelNative(nativePlaybackLevel);
        });
    }

    public void setMicrophoneLevel(float value) {
        Logger.logTrace(log, "setMicrophoneLevel level " + value);
        runOnSipThread(() -> {
            return setMicrophoneLevelNative(value);
        });
    }

    //=====================================================================================================
    protected void checkRegistration() {
        registerThread();
        try {
            if (account != null && account.getInfo().getRegIsActive()) {
                Logger.logWarn(log, "checkRegistration(): account is registered");
                return; //nothing to do
            }
        } catch (Exception error) {
            Logger.logDebugWithThrowable(log, "checkRegistration() got exception ", error);
        }
        Logger.logWarn(log, "checkRegistration(): adding account to force registration");
        account = createAccount(accountConfig);
    }

    // Starts the library's IP change handling with a listener restart delay of 100. Completion is
    // reported through onIpChangeProgress, which recreates the account if it is not registered.
    private static Boolean shutdownSipIpChange() {
        registerThread();
        Logger.logInfo(log, "shutdownSip() - using IP change with transport shutdown");

        try {
            IpChangeParam progressCallback = new IpChangeParam();
            progressCallback.setRestartLisDelay(100);
            progressCallback.setRestartListener(true);
            endpoint.handleIpChange(progressCallback);
        } catch (Exception e) {
            Logger.logWarnWithThrowable(log, "shutdownSip(): Error:", e);
            return false;
        }

        return true;
    }

    // All calls are hung up before registration is switched off. A null account counts as success.
    private Boolean unregisterAccount() {
        Logger.logInfo(log, "unregister() - hangupAllCalls");
        endpoint.hangupAllCalls();

        if (account != null) {
            try {
                account.setRegistration(false);
            } catch (Exception e) {
                Logger.logWarnWithThrowable(log, "unregister(): Error:", e);
                return false;
            }
        }
        return true;
    }

    // Sets Registering before any work, so getRegisterState reports that until onRegState delivers
    // the outcome. Any exception, including one from a null account, returns false.
    private Boolean refreshRegistrationInternal(boolean createAccount) {
        registerThread();
        registerState = RegisterState.Registering;
        try {

            AccountSettings accountSettings = settingsStore.getAccountSettings();

            // Compares the stored password and display name with the last values written into
            // accountConfig.
            boolean passwordChanged = !TextUtils.equals(accountSettings.getPassword(), lastPassword);
            boolean displayNameChanged = !TextUtils.equals(accountSettings.getDisplayName(), lastDisplayName);

            // Changed credentials modify the existing account in place. Digest credentials are
            // added here even when the registrar flag is off.
            if (passwordChanged || displayNameChanged) {
                String userId = SipUri.buildUri(accountSettings.getUserName(), settingsStore.getSettingsModel().getRegisterDomain(), true, false);
                String authName = SipUri.buildUri(accountSettings.getUserName(), settingsStore.getSettingsModel().getRegisterDomain(), false, false);
                String password = accountSettings.getPassword();

                String displayName = accountSettings.getDisplayName();
                if (displayName != null) {
                    displayName = displayName.replaceAll("\"", java.util.regex.Matcher.quoteReplacement("\\\""));
                } else {
                    displayName = "";
                }

                String accountId = String.format("\"%s\" <%s>", displayName, userId);

                accountConfig.setIdUri(accountId);
                AuthCredInfoVector authCreds = accountConfig.getSipConfig().getAuthCreds();
                authCreds.clear();
                authCreds.add(new AuthCredInfo("Digest", settingsStore.getSettingsModel().getRegisterDomain(), authName, 0, password));
                Logger.logInfo(log, String.format("modifying account for userId %s", authName));
                account.modify(accountConfig);
                contactAddress = authName;
                lastPassword = password;
                lastDisplayName = accountSettings.getDisplayName();
            } else {
                // Without a credentials change, force recreates the account to trigger a new
                // registration. Otherwise the library's IP change handling refreshes the
                // transports.
                if (createAccount) {
                    Logger.logInfo(log, "forcing registration");
                    account = createAccount(accountConfig);
                } else {
                    Logger.logInfo(log, "calling PJ IP change");
                    IpChangeParam progressCallback = new IpChangeParam();
                    progressCallback.setRestartLisDelay(100);
                    progressCallback.setRestartListener(true);
                    endpoint.handleIpChange(progressCallback);
                }

            }
        } catch (Exception error) {
            Logger.logDebugWithThrowable(log, "refreshRegistration error", error);
            return false;
        }
        return true;
    }

    private Call makeCall(boolean requireAudio, boolean requireVideo, String uri, CallExtensionsMap headers, CallExtensionsMap mimeParts, MediaType media_type) {
        registerThread();

        //check regstate
        try {
            // Dialing needs a current registration status of 200. Any other status, or an
            // exception from a null account, posts a LogEvent on the general bus and returns null.
            if (account.getInfo().getRegStatus() != 200) {
                Logger.logError(log, "account is not registered, regstate is 200");
                EventBusRegistry.getBus(EventBusType.GENERAL).post(new LogEvent("Error: PjSipAdapter.call() - account is not registered, regstate is " + account.getInfo().getRegStatus()));
                return null;
            }
        } catch (Exception e) {
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new LogEvent("Error: PjSipAdapter.call() - exception while trying to access regstate using " + "account.getInfo().getRegStatus()"));
            return null;
        }

        //create new call
        SipCall sipCall = new SipCall(account, requireAudio, this, requireVideo);
        CallOpParam prm = new CallOpParam(true);

        try {
            String fullUri = SipUri.buildUri(uri, settingsStore.getSettingsModel().getRegisterDomain(), true, false);
            if (headers == null) {
                headers = new CallExtensionsMap();
            }
            // The token and version are added to the caller's headers map itself when one is
            // given. Otherwise they go into a fresh map.
            headers.put("X-Authorization", settingsStore.getAccountSettings().getShortToken());
            headers.put("X-Version", "android " + sdkVersion);
            prm.setTxOption(buildTxOption(headers, mimeParts));

            CallSetting callSetting = new CallSetting();
            // Only MediaType.Audio omits video; any other media type requests one video stream
            // next to the single audio stream.
            callSetting.setVideoCount(media_type == MediaType.Audio ? 0 : 1);
            callSetting.setAudioCount(1);
            callSetting.setFlag(0);
            callSetting.setReqKeyframeMethod(3); //both

            prm.setOpt(callSetting);

            sipCall.makeCall(fullUri, prm);

            // The call is tracked only after sipCall.makeCall returns. A throw before that deletes
            // the native call in the catch below; once tracked, cleanup is left to onCallState. A
            // failed conversion still returns null while the call proceeds.
            activeCalls.put(Integer.toString(sipCall.getId()), sipCall);
            Logger.logDebug(log, "New outgoing call with ID: " + sipCall.getId());
            Call call = CallConverter.convert(sipCall);
            if (call == null) {
                EventBusRegistry.getBus(EventBusType.GENERAL).post(new LogEvent(String.format("Error: PjSipAdapter.call() - converting call to %s failed", uri)));
            }
            return call;
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Error while making outgoing call", e);
            if (!activeCalls.containsValue(sipCall)) {
                sipCall.delete();
            }
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new LogEvent(String.format("Error: PjSipAdapter.call() - Error while making outgoing call to %s", uri)));
            return null;
        }

    }

    // Answers with 200 and the given media counts: audioOnly gives no video stream. Returns false
    // if answer or the settings step throws.
    private Boolean answerCallInternal(CallExtensionsMap headers, boolean audioOnly, SipCall sipCall) {
        registerThread();
        if (headers == null) {
            headers = new CallExtensionsMap();
        }
        // X-Version carries sdkVersion alone here and in acceptCall and hangupCall, while outgoing
        // INVITEs and re-INVITEs send "android " + sdkVersion.
        headers.put("X-Version", sdkVersion);
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(200);
        prm.setTxOption(buildTxOption(headers, null));
        try {
            CallSetting callSetting = new CallSetting();
            callSetting.setVideoCount(audioOnly ? 0 : 1);
            callSetting.setAudioCount(1);
            callSetting.setFlag(0);
            sipCall.getInfo().setSetting(callSetting);
            prm.setOpt(callSetting);
            sipCall.answer(prm);
            return true;
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Failed to accept incoming call", e);
            return false;
        }
    }

    private Boolean reinviteCall(CallExtensionsMap headers, SipCall sipCall) {
        registerThread();
        try {
            if (headers == null) {
                headers = new CallExtensionsMap();
            }
            headers.put("X-Authorization", settingsStore.getAccountSettings().getShortToken());
            headers.put("X-Version", "android " + sdkVersion);

            // Reuses the call's current settings with flags 114 and sends the same X-Authorization
            // and X-Version headers as makeCall.
            CallSetting callSetting = sipCall.getInfo().getSetting();
            callSetting.setFlag(114L);
            SipTxOption option = buildTxOption(headers, null);
            CallOpParam prm = new CallOpParam();
            prm.setOpt(callSetting);
            prm.setTxOption(option);
            sipCall.reinvite(prm);
            return true;
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Failed to reconnect call", e);
            return false;
        }
    }

    // Sends whatever status code the caller provides, for example 180 or 486. Unlike
    // answerCallInternal, it sends no call setting.
    private Boolean acceptCall(CallExtensionsMap headers, int statusCode, SipCall sipCall) {
        registerThread();
        if (headers == null) {
            headers = new CallExtensionsMap();
        }
        headers.put("X-Version", sdkVersion);
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(statusCode);
        prm.setTxOption(buildTxOption(headers, null));
        try {
            sipCall.answer(prm);
            return true;
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Failed to accept incoming call", e);
            return false;
        }
    }

    private Boolean hangupCall(CallExtensionsMap headers, boolean isCallerDecline, String callId, SipCall sipCall) {
        registerThread();
        if (headers == null) {
            headers = new CallExtensionsMap();
        }
        headers.put("X-Version", sdkVersion);

        CallOpParam prm = new CallOpParam();
        // isCallerDecline true passes status 0 to hangup; false passes 603.
        prm.setStatusCode(isCallerDecline ? 0 : 603);
        prm.setTxOption(buildTxOption(headers, null));
        try {
            Logger.logInfo(log, "endCall() - hangup call " + callId);
            sipCall.hangup(prm);
            // Moving the call into endedCalls happens only if hangup does not throw. On failure
            // the call stays active and endCall can be retried.
            endedCalls.put(callId, sipCall);
            activeCalls.remove(callId);
            return true;
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Failed to hangUp call", e);
            return false;
        }
    }

    // Blocks until the re-INVITE has been sent or has failed. reconnectAllCalls calls this for
    // every call from its own thread.
    public boolean reconnectCall(String callId, CallExtensionsMap headers) {
        Logger.logTrace(log, "reconnectCall callId " + callId);

        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            Logger.logWarn(log, "reconnectCall: could not find call id " + callId);
            return false;
        }

        Callable result = () -> reinviteCall(headers, sipCall);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    private Boolean startTransmitterInternal(MediaType media_type, SipCall sipCall, boolean separateAudioTransmitting) {
        registerThread();

        boolean ok = true;
        if (media_type == MediaType.Audio) {
            CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);
            if (info != null) {
                Media m = sipCall.getMedia(info.getIndex());
                if (m != null) {
                    try {
                        AudioMedia audioMedia = AudioMedia.typecastFromMedia(m);
                        if (audioMedia != null) {
                            // Separate transmission marks micOpened and switches the sound device
                            // to mode 2 before connecting capture to the call.
                            // stopTransmitterInternal switches back only when a single call is
                            // active.
                            if (separateAudioTransmitting) {
                                micOpened = true;
                                endpoint.audDevManager().setSndDevMode(2); //start in headset mode
                                endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                            } else {
                                endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logError(log, "startTransmitter (audio) Error: " + e);
                        // This specific error text also posts AudioSubsystemErrorEvent, so
                        // subscribers can react to an uninitialised audio device; other errors are
                        // only logged.
                        if (e.getMessage() != null && e.getMessage().contains("Audio subsystem not initialized")) {
                            EventBusRegistry.getBus(EventBusType.SIP).post(new AudioSubsystemErrorEvent());
                        }
                        ok = false;
                    }
                } else {
                    Logger.logError(log, "startTransmitter (audio) Error: failed to find audio Media");
                    ok = false;
                }
            } else {
                Logger.logError(log, "startTransmitter (audio) Error: failed to find audio Media Info");
                ok = false;
            }
        } else if (media_type == MediaType.Video) {
            try {
                CallMediaInfo info = MediaInfoLookup.findVideoMediaInfo(sipCall);
                if (info != null) {
                    CallVidSetStreamParam param = new CallVidSetStreamParam();
                    sipCall.vidSetStream(5, param); // start transmitting
                    // The flag is set as soon as streaming starts, before the keyframe request, so
                    // a failing keyframe does not fail the method. stopTransmitterInternal and
                    // onRxRtcp read this flag.
                    sipCall.setTransmittingVideo(true);
                    try {
                        sipCall.vidSetStream(7, param); // send keyframe
                    } catch (Exception e) {
                        Logger.logError(log, "Error when trying to send keyframe (video): " + e);
                    }
                } else {
                    ok = false;
                }
            } catch (Exception e) {
                Logger.logError(log, "Error when trying to startTransmitter (video): " + e);
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    // setSndDevMode sits outside any try, so its exception escapes to executeOnSipThread, which
    // makes stopTransmitter return false.
    private Boolean stopTransmitterInternal(MediaType media_type, SipCall sipCall) throws Exception {
        registerThread();

        boolean ok = true;
        if (media_type == MediaType.Audio) {

            // With zero or several active calls, neither the device mode nor micOpened changes,
            // even though this call's audio is still disconnected below.
            if (activeCalls.size() == 1) {
                Logger.logDebug(log, "stopTransmitter set speaker only");
                endpoint.audDevManager().setSndDevMode(1); //back to ptt mode
                micOpened = false;
            }
            CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);
            if (info != null) {
                Media m = sipCall.getMedia(info.getIndex());
                if (m != null) {
                    try {
                        AudioMedia audioMedia = AudioMedia.typecastFromMedia(m);
                        endpoint.audDevManager().getCaptureDevMedia().stopTransmit(audioMedia);
                    } catch (Exception e) {
                        Logger.logError(log, "Error when trying to stopTransmitter (audio): " + e);
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            } else {
                ok = false;
            }
        } else if (media_type == MediaType.Video) {
            // Video is stopped only if this call is marked as transmitting, has a video stream
            // index of at least 0 and has a remote window. Otherwise the method returns false
            // without touching the stream.
            if (sipCall.getTransmittingVideo() && sipCall.vidGetStreamIdx() > -1 && sipCall.getVidWin() != null) {
                try {
                    sipCall.vidSetStream(6, new CallVidSetStreamParam()); // stop transmitting
                    sipCall.setTransmittingVideo(false);
                } catch (Exception e) {
                    Logger.logError(log, "Error when trying to stopTransmitter (video): " + e);
                    ok = false;
                }
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    // Deletes the call's remote video window, and does nothing when there is no window or stream
    // index. Errors are only logged, so Disconnected cleanup continues.
    private void closeRemoteVideo(SipCall call) {
        if (call != null && call.getVidWin() != null && call.vidGetStreamIdx() >= 0) {
            Logger.logTrace(log, "closeRemoteVideo call " + call.getId());
            try {
                VideoWindowHandle vidHandle = new VideoWindowHandle();
                vidHandle.getHandle().setWindow(null);
                call.getVidWin().delete();
            } catch (Exception e) {
                Logger.logError(log, "Error when trying to closeRemoteVideo: " + e);
            }
        }
    }

    // Returns false when the call has no remote video window yet. That window exists only after
    // onCallMediaState found a video stream.
    private Boolean setRemoteSurfaceInternal(String callId, SipCall call, TextureView surface) {
        Logger.logDebug(log, String.format("setRemoteSurface call %s", callId));

        try {

            if (call == null || call.getVidWin() == null) {

                return false;
            }
            VideoWindowHandle vidHandle = new VideoWindowHandle();


            // The TextureView's SurfaceTexture is wrapped in a new Surface for the native window.
            // A null view would leave the handle without a window, though applyVideoScale would
            // then throw and the method return false.
            if (surface != null) {
                Surface s = new Surface(surface.getSurfaceTexture());

                vidHandle.getHandle().setWindow(s);
            }

            try {
                call.getVidWin().setWindow(vidHandle);

                // The scale is computed from the remote video size the window reports right after
                // the surface is attached.
                MediaSize size = call.getVidWin().getInfo().getSize();
                applyVideoScale(surface, size.getW(), size.getH());

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "setRemoteSurface(): Error:", e);
            return false;
        }
        return true;
    }

    // Center-crops the video into the view, since a TextureView stretches its content to fill its
    // size by default. A zero video or view height gives an infinite or NaN ratio and a
    // meaningless scale.
    private void applyVideoScale(TextureView surfaceView, long videoWidth, long videoHeight) {
        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();

        float videoAspectRatio = (float) videoWidth / videoHeight;
        float screenAspectRatio = (float) surfaceWidth / surfaceHeight;

        float scaleX = 1f;
        float scaleY = 1f;

        // Example: 640x480 video (ratio 1.333) in a 1080x1920 view (0.5625) gives scaleX 2.37,
        // cropping the sides. The same video in 1920x1080 (1.778) gives scaleY 1.333, cropping top
        // and bottom.
        if (videoAspectRatio > screenAspectRatio) {
            // Video is wider, so it is stretched horizontally and cut left and right
            scaleX = videoAspectRatio / screenAspectRatio;
        } else {
            // Video is taller, so it is stretched vertically and cut top and bottom
            scaleY = screenAspectRatio / videoAspectRatio;
        }

        // Apply the scaling matrix to the TextureView
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Scaling pivots on the view's center, so equal amounts are cut from both sides.
        matrix.setScale(scaleX, scaleY, surfaceWidth / 2f, surfaceHeight / 2f);
        surfaceView.setTransform(matrix);
    }

    // Sends the digits through the call's dialDtmf. Any exception turns into false.
    private static Boolean sendDtmfInternal(SipCall sipCall, String dtmf) {
        registerThread();
        try {
            sipCall.dialDtmf(dtmf);
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "sendDTMF(): Error:", e);
            return false;
        }

        return true;
    }

    // Sets the call audio port's transmit level to 0 or back to 1.0. Returns false when the call
    // has no audio stream.
    private static Boolean muteCallInternal(SipCall sipCall, boolean shouldMute) {
        registerThread();

        CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);

        if (info == null) {
            return false;
        }

        Media m = sipCall.getMedia(info.getIndex());
        AudioMedia audio = AudioMedia.typecastFromMedia(m);
        try {
            //should mute
            if (shouldMute) {
                audio.adjustTxLevel(0.0f);
            } else {
                audio.adjustTxLevel(1.0f);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Sets the call audio port's receive level to 0 or 1.0. Returns false when the call has no
    // audio stream or media.
    private static Boolean muteMicInternal(SipCall sipCall, boolean shouldMute) {
        registerThread();
        CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);
        if (info == null) {
            return false;
        }

        Media m = sipCall.getMedia(info.getIndex());
        if (m == null) {
            return false;
        }

        AudioMedia audio = AudioMedia.typecastFromMedia(m);
        try {
            //should mute
            if (shouldMute) {
                audio.adjustRxLevel(0.0f);
            } else {
                audio.adjustRxLevel(1.0f);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Returns the call id as a string on success, and "" for an unknown call or a send error. It
    // returns null if the executor fails.
    public String sendInfoMsg(String callId, String contentType, String msgBody) {
        Logger.logTrace(log, "sendInfoMsg callId" + callId + " body " + msgBody);
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return "";
        }
        Callable result = () -> sendInfoInternal(contentType, msgBody, sipCall);
        return (String) executeOnSipThread(result);
    }

    // Sends an in-dialog INFO request whose body and content type are taken as given.
    private static String sendInfoInternal(String contentType, String msgBody, SipCall sipCall) {
        registerThread();
        CallSendRequestParam param = new CallSendRequestParam();
        SipTxOption txOption = new SipTxOption();
        txOption.setContentType(contentType);
        txOption.setMsgBody(msgBody);
        param.setTxOption(txOption);
        param.setMethod("INFO");

        try {
            sipCall.sendRequest(param);
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "sendInfoMsg(): Error:", e);
            return "";
        }
        return Integer.toString(sipCall.getId());
    }

    //region Connection health
    private void reconnectAllCalls(){
        for (Object o : activeCalls.values()) {
            SipCall call = (SipCall) o;
            reconnectCall("" + call.getId(), null);
        }
    }
    //endregion

    //region SipAdapter implementation
    @Override
    public boolean initialize(Context _context) {
        Logger.logDebug(log, "init");
        context = _context;
        sdkVersion = context.getString(R.string.gradle_pelberen_sdk_version);
        activeCalls = new ConcurrentHashMap();
        endedCalls = new ConcurrentHashMap();
        transportIds = new HashMap();

        // The executor is static and made once per process, so later initialize calls keep using
        // the same single SIP thread.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Runs on the executor, so the thread that creates the endpoint becomes sipThread. Returns
        // false if libCreate throws or the executor fails.
        Callable result = () -> {
            return createEndpoint();
        };

        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    //Functions for Inner class access
    static org.slf4j.Logger getLogger() {
        return log;
    }

    static Handler getHandler(PjSipAdapter adapter) {
        return adapter.handler;
    }

    static int getConsecutiveZeroLevels(PjSipAdapter adapter) {
        return adapter.consecutiveZeroLevels;
    }

    static void setFirstVoiceDetected(PjSipAdapter adapter, boolean firstVoiceDetected) {
        adapter.firstVoiceDetected = firstVoiceDetected;
    }

    static void onVoiceActivity(PjSipAdapter adapter, AudioMedia media, String callId) {
        adapter.checkVoiceActivity(media, callId);
    }

    // pjsua2 requires every thread that calls into the library to be registered first. The class
    // lock stops two threads from registering at once, and nothing happens before the endpoint
    // exists.
    public static synchronized void registerThread() {
        try {
            if (endpoint != null && !endpoint.libIsThreadRegistered()) {
                endpoint.libRegisterThread(Thread.currentThread().getName());
                Logger.logInfo(log, "Threading: registered thread " + Thread.currentThread().getName());
            }
        } catch (Exception e) {
            Logger.logWarn(log, "Threading: libRegisterThread failed: " + e.getMessage());
        }
    }

    // sipThread is recorded only after libCreate succeeds. After a failure, calls from the
    // executor thread still go through submit rather than running inline.
    private Boolean createEndpoint() {
        try {
            endpoint  = new SipEndpoint(this);
            endpoint.libCreate();
            sipThread = Thread.currentThread();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean sendRegister(boolean force) {
        if (accountConfig == null) {
            Logger.logInfo(log, "refreshRegistration() - ignoring not initialized");
            return false;
        }

        Logger.logInfo(log, "Refreshing Registration");

        Callable result = () -> refreshRegistrationInternal(force);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public void applySettings(SettingsModel settings, AccountSettings accountSettings) {
        Logger.logDebug(log, "setConfig");
        runOnSipThread(() -> {
            return applyConfigInternal(settings, accountSettings);
        }); // update params in PJ

    }

    private Boolean applyConfigInternal(SettingsModel settingsModel, AccountSettings accountSettings) {
        return applyConfig(settingsModel, accountSettings);
    }

    @Override
    public boolean isCallActive(String callId){
        return activeCalls.containsKey(callId);
    }

    @Override
    public Call createCall(String uri, MediaType media, boolean enableAudio, CallExtensionsMap headers, CallExtensionsMap mimeParts, boolean enableVideo) {
        Logger.logDebug(log, "call uri " + uri + " type " + media.name());
        if (account == null) {
            Logger.logError(log, "No account! Cannot initiate call to " + uri);
            EventBusRegistry.getBus(EventBusType.GENERAL).post(new LogEvent("Error: PjSipAdapter.call() - No account! Cannot initiate call to " + uri));
            return null;
        }
        Callable result = () -> makeCall(enableAudio, enableVideo, uri, headers, mimeParts, media);
        return (Call) executeOnSipThread(result);
    }

    @Override
    public boolean answerCall(String callId, boolean audioOnly, CallExtensionsMap headers, boolean isMultispeakerCall) {
        Logger.logTrace(log,"answerCall callId " + callId);
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return false;
        }
        sipCall.setIsMultiSpeakerConferenceCall(isMultispeakerCall);
        Callable result = () -> answerCallInternal(headers, audioOnly, sipCall);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public void updateCall(String callId, CallExtensionsMap headers, int statusCode) {
        Logger.logTrace(log,"rejectCall callId " + callId);
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return;
        }

        runOnSipThread(() -> {
            return acceptCall(headers, statusCode, sipCall);
        });
    }

    @Override
    public boolean stopTransmitter(String callId, MediaType media) {
        Logger.logTrace(log,"stopTransmitter " + media.name() + " call " + callId);

        if (media == MediaType.Audio && context != null) {
            PttAudioHelper.instance.resetMicrophone(context);
        }

        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return false;
        }

        Callable result = () -> stopTransmitterInternal(media, sipCall);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public void unregister() {
        Logger.logDebug(log, "shutdownSip");
        runOnSipThread(() -> {
            return shutdownSipIpChange();
        });
    }

    @Override
    public void endCall(String callId, CallExtensionsMap headers, boolean isCallerDecline) {
        Logger.logTrace(log,"endCall callId " + callId);

        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            Logger.logWarn(log, "endCall(): could not find call " + callId);
            return;
        }
        runOnSipThread(() -> {
            return hangupCall(headers, isCallerDecline, callId, sipCall);
        });
    }

    // Runs hangUpCallNative inline when already on the SIP thread, which deletes the native call
    // at once.
    protected void scheduleCallCleanup(SipCall call) {
        if (call == null) {
            return;
        }
        runOnSipThread(() -> hangUpCallNative(call));
    }

    @Override
    public void setVideoView(String callId, TextureView surface) {
        Logger.logTrace(log,"connectRemoteSurface call " + callId);
        connectRemoteSurface2(callId, surface);
    }

    // Does nothing for an unknown call or a null view. The surface is attached on the SIP thread
    // without reporting the outcome.
    private void connectRemoteSurface2(final String callId, TextureView surface) {
        Logger.logTrace(log,"setRemoteSurface call " + callId);

        SipCall call = (SipCall) activeCalls.get(callId);
        if (call == null || surface == null) {
            return;
        }

        runOnSipThread(() -> {
            return setRemoteSurfaceInternal(callId, call, surface);
        });
    }

    @Override
    public void setMicMuted(String callId, boolean isMuted) {
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return;
        }

        Logger.logDebug(log, "muteMicForCall callId " + callId + " mute " + isMuted);
        runOnSipThread(() -> {
            return muteMicInternal(sipCall, isMuted);
        });
    }

    @Override
    public void disconnect() {
        registerState = RegisterState.Terminated;
    }

    @Override
    public String getCallInfo(String callId, String dtmf) {
        Logger.logTrace(log,"sendInfoDTMF callId" + callId + " dtmf " + dtmf);
        return sendInfoMsg(callId, "application/dtmf-relay", String.format("Signal=%s\r\nDuration=250", dtmf));
    }

    @Override
    public boolean sendMessage(String callId, String dtmf) {
        Logger.logTrace(log, "sendDTMF callId" + callId + " dtmf " + dtmf);
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return false;
        }

        Callable result = () -> sendDtmfInternal(sipCall, dtmf);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public void stop() {
        Logger.logDebug(log, "unregister");
        Callable result = () -> {
            return unregisterAccount();
        };
        runOnSipThread(result);
    }

    @Override
    public boolean muteCall(String callId, boolean isMuted) {
        Logger.logTrace(log, "muteCall callId" + callId + " mute " + isMuted);
        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return false;
        }
        Callable result = () -> {
            return muteCallInternal(sipCall, isMuted);
        };
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public String getRegistrationId() {
        return contactAddress;
    }

    @Override
    public boolean startTransmitter(String callId, MediaType media, boolean shouldTransmitAudio) {
        Logger.logTrace(log,"startTransmitter " + media.name() + " call " + callId);

        if (media == MediaType.Audio && context != null) {
            PttAudioHelper.instance.setMicrophoneForPtt(context);
        }

        SipCall sipCall = (SipCall) activeCalls.get(callId);
        if (sipCall == null) {
            return false;
        }
        Callable result = () -> startTransmitterInternal(media, sipCall, shouldTransmitAudio);
        return Boolean.TRUE.equals(executeOnSipThread(result));
    }

    @Override
    public RegisterState getRegisterState() {
        return registerState;
    }
    //endregion SipAdapter implementation

    //region Parsing functions
    private String stripInfoHeaders(String in) {
        // Removes the INFO request line and every header-like line (a name with up to three
        // hyphens followed by a colon), leaving the body text. Line breaks between the removed
        // lines can remain.
        String ret = Pattern.compile("(INFO\\s.*$)|(^\\w*-?\\w*\\w*-?\\w*\\w*-?\\w*\\w*-?\\w*:.*\\r?\\n?$)", Pattern.MULTILINE).matcher(in).replaceAll("");
        return ret;
    }

    // finds equipment's protocol client's version
    private ClientVersion parseClientVersion(String in) {
        // Matches case-insensitively and takes the first X-Version value up to the end of its
        // line. Without one, a default ClientVersion is returned.
        Matcher matcher = Pattern.compile("X-Version: (.*)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(in);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            return new ClientVersion(matcher.group(1));
        }
        return new ClientVersion();
    }

    private int parseContentLength(String in) {
        // "Content-Length: 12" gives 12. A missing header or an empty or non-numeric value gives
        // -1, and only the first occurrence is read.
        Matcher matcher = Pattern.compile("Content-Length:\\s*(\\d*)").matcher(in);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            int contentLength = -1;
            try {
                contentLength = Integer.valueOf(matcher.group(1));
            } catch (Exception e) {
                Logger.logWarn(log, String.format("\'Content-Length\' value %s is illegal", matcher.group(1)));
            }
            return contentLength;
        }
        Logger.logWarn(log, "Failed to find 'Content-Length' header in info message:\n" + in);
        return -1;
    }

    private int parseMembersCount(String in) {
        // "Alert-Info: <x>;members_count=5" gives 5, but only when the value is on the same line
        // as Alert-Info. A missing value or one too large for int gives -1.
        Matcher matcher = Pattern.compile("Alert-Info:.*?members_count=(\\d+)").matcher(in);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            int membersCount = -1;
            try {
                membersCount = Integer.parseInt(matcher.group(1));
            } catch (Exception e) {
                Logger.logWarn(log, String.format("'members_count' value %s is illegal", matcher.group(1)));
            }
            return membersCount;
        }
        Logger.logWarn(log, "Failed to find 'members_count' in Alert-Info header:\n" + in);
        return -1;
    }

    private String parseCSeq(String in) {
        // "CSeq: 102 INFO" gives "102". A missing header gives "0", and a header without digits
        // gives "".
        Matcher matcher = Pattern.compile("CSeq:\\s*(\\d*)").matcher(in);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            return matcher.group(1);
        }
        Logger.logWarn(log, "Failed to find 'CSeq' header in info message:\n" + in);
        return "0";
    }

    private String parseContentType(String in) {
        // Requires exactly one space or tab after the colon and returns the rest of the line.
        // Parameters such as ";charset" stay in the value, which then matches no case in
        // handleMessage.
        Matcher matcher = Pattern.compile("(?<=Content-Type:[ \\t])([^\\n\\r]*)").matcher(in);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            return matcher.group(1);
        }
        Logger.logWarn(log, "Failed to find 'Content-Type' header in info message:\n" + in);
        return "";
    }

    private CallExtensionsMap parseXHeaders(String in) {
        CallExtensionsMap headers = new CallExtensionsMap();
        if (TextUtils.isEmpty(in)) {
            return headers;
        }

        // The match can start at any "X-" in a line, and the greedy name splits at the last ": ".
        // So "X-A: b: c" stores key "X-A: b" with value "c". A repeated name keeps its last value.
        Matcher matcher = Pattern.compile("(X-.*): (.*)").matcher(in);
        while (matcher.find()) {
            headers.put(matcher.group(1), matcher.group(2));
        }

        if (headers.size() == 0) {
            Logger.logDebug(log, "Failed to find 'X-' extension header in message:\n" + in);
        }
        return headers;
    }

    private String parseReasonText(String in) {
        if (TextUtils.isEmpty(in)) {
            return "";
        }

        // Returns the quoted text of a Q.850 Reason header, for example `Reason:
        // Q.850;cause=1;text="CALL_REJECTED"` gives CALL_REJECTED. Otherwise it returns "".
        Matcher matcher = Pattern.compile("Reason: Q\\.850;cause=\\d+;text=\"([^\"]+)\"").matcher(in);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }
    //=================================================================================================

    //region SipCallback implementation
    @Override
    public void onIpChangeProgress(OnIpChangeProgressParam prm) {
        // Only the completed operation is acted on; other progress steps are ignored.
        int op = prm.getOp();
        boolean isPjOperationCompleted = op == 7;
        boolean isRegistered = false;

        if (isPjOperationCompleted) {
            try {
                if (account != null) {
                    isRegistered = account.getInfo().getRegIsActive();
                } else {
                    Logger.logError(log, "onIpChangeProgress(): exception, is pj operation completed " + isPjOperationCompleted );
                }
            } catch (Exception e) {
                Logger.logError(log, "onIpChangeProgress(): exception, is pj operation completed " + isPjOperationCompleted );
            }
        }

        if (isPjOperationCompleted) {
            Logger.logInfo(log, "onIpChangeProgress(): operation completed isRegistered " + isRegistered);
            // A null account or a failing getInfo also counts as not registered. In that case the
            // account is checked, and possibly recreated, on this callback thread.
            if (!isRegistered) {
                Logger.logInfo(log, "onIpChangeProgress(): operation completed, but not registered. scheduling registration check");
                checkRegistration();
            }
        }
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        Logger.logDebug(log, "onRegState: " + prm.getCode());
        RegisterReason reason = RegisterReason.None;
        RegisterState state;


        final String last_contact_ip_port_pattern = "(?<=received=\"sip:)\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:\\d+\\b";
        PjSipAdapter adapter = this;

        if (prm.getCode() == 200) {
            // A 200 with expiration 0 answers an unregistration, so it gives NotRegistered rather
            // than Registered.
            state = prm.getExpiration() != 0 ? RegisterState.Registered : RegisterState.NotRegistered;

            // Reads the IPv4 address and port that follow received="sip: in the response, for
            // example "<ipv4>:<port>".
            Matcher matcher = Pattern.compile(last_contact_ip_port_pattern).matcher(prm.getRdata().getWholeMsg());
            boolean success = matcher.find();
            if (success) {
                String lastContactAddressLocal = matcher.group(0);
                Logger.logInfo(log, "onRegState contact address: " + lastContactAddressLocal);
                // The first address found is only stored. A later, different one counts as a
                // change of the public address and triggers reconnection.
                if (lastContactAddress == null) {
                    lastContactAddress = lastContactAddressLocal;
                } else if (!TextUtils.equals(lastContactAddressLocal, lastContactAddress)) { // address changed
                    Logger.logInfo(log, String.format("onRegState contact address changed. current %s, new %s reconnecting calls", lastContactAddress, lastContactAddressLocal));
                    lastContactAddress = lastContactAddressLocal;

                    // Reconnecting blocks on the SIP executor for each call, so it runs on a new
                    // thread and this callback does not wait on the re-INVITEs.
                    Thread thread = new Thread(() -> {
                        adapter.reconnectAllCalls();
                    });
                    thread.start();
                }
            } else {
                // Storing "" here means the next address found differs from it and reconnects all
                // calls.
                Logger.logWarn(log, "Failed to extract contact IP and Port. Message:\n" + prm.getRdata().getWholeMsg());
                lastContactAddress = "";
            }
        } else {
            // Every non-200 code ends the registration. 403 and 401 get their own states, while
            // 502 stays Terminated with a BadGateway reason.
            state = RegisterState.Terminated;
            if (prm.getCode() == 403) {
                state = RegisterState.Forbidden;
            } else if (prm.getCode() == 401) {
                state = RegisterState.Unauthorized;
            } else if (prm.getCode() == 502) {
                reason = RegisterReason.BadGateway;
            }
        }
        registerState = state;
        // Posted sticky, so subscribers that register later still receive the latest registration
        // state.
        EventBusRegistry.getBus(EventBusType.SIP).postSticky(new RegisterEvent(state, accountConfig.getIdUri(), reason));
    }

    @Override
    public void onCallTsxState(SipCall sipCall, OnCallTsxStateParam prm) {
        try {
            Logger.logDebug(log, "onCallTsxState lastStatusCode: " + sipCall.getInfo().getLastStatusCode() + " lastReason :" + sipCall.getInfo().getLastReason());
        } catch (Exception e) {
        }

        // Only INFO transactions are handled; every other method returns here.
        SipTransaction tsx = prm.getE().getBody().getTsxState().getTsx();
        if (!tsx.getMethod().equalsIgnoreCase("INFO")) {
            return;
        }

        boolean isOutgoing = true; //outgoing param

        String message = "";
        if (prm.getE().getBody().getTsxState().getType() == 2) { // TX message
           message = prm.getE().getBody().getTsxState().getSrc().getTdata().getWholeMsg();
        } else if (prm.getE().getBody().getTsxState().getType() == 3) { // RX message
            isOutgoing = false;
            message = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg();
        } else {
            //not a message
            return;
        }

        // Media control updates are dropped before logging, parsing and any response.
        if (message.contains("application/media_control+xml")) { return; }

        //log message, except for media control updates
        Logger.logDebug(log, "onCallTsxState wholeMsg = " + message);

        // A positive members count is posted minus one: members_count=4 gives CallMembersEvent(3).
        int membersCount = parseMembersCount(message);
        if (membersCount > 0) {
            EventBusRegistry.getBus(EventBusType.SIP).post(new CallMembersEvent(membersCount - 1));
        }

        int contentLength = parseContentLength(message);
        boolean isRequest = tsx.getRole() == 1;

        // Bodiless requests with status code 0 and no members count are ignored without a
        // response.
        if (contentLength == 0 && tsx.getStatusCode() == 0 && isRequest && membersCount == -1) {
            return;
        }

        String callId = Integer.toString(sipCall.getId());
        String content = "";
        String contentType = "";
        // The body and its content type are read only when Content-Length is positive. Otherwise
        // both stay "".
        if (contentLength > 0) {
            contentType = parseContentType(message);
            content = stripInfoHeaders(message);
        }

        // Outgoing INFO messages are reported with their CSeq. Incoming ones go through
        // handleMessage and, if they are requests, get a response.
        if (isOutgoing) {
            String cSeq = parseCSeq(message);
            EventBusRegistry.getBus(EventBusType.SIP).post(new InfoMessageEvent(callId, cSeq, contentType, content));
        } else {
            try {
                boolean handled = handleMessage(callId, contentType, content);
                if (isRequest) {
                    // Replies 200 when the body was handled or a members count was present, even a
                    // count of 0, and 486 otherwise.
                    sipCall.sendTsxResponse(prm, handled || membersCount != -1 ? 200 : 486);
                }
            } catch (Exception e) {
                Logger.logDebugWithThrowable(log, "onCallTsxState(): Error:", e);
            }

        }
    }

    //region Call Data
    private synchronized boolean handleMessage(String callId, String contentType, String content) {
        boolean result = false;
        switch (contentType) {
            case "text/plain":
            case "application/xml": {
                result = handleXmlMessage(callId, content);
                break;
            }
            case "application/dtmf-relay": {
                result = handleDtmfInfo(callId, content);
                break;
            }
            default:
                break;
        }
        return result;
    }

    private boolean handleDtmfInfo(String callId, String content) {
        // Takes only the first character after "Signal=": "Signal=#\r\nDuration=250" gives "#",
        // and "Signal=10" gives "1".
        Matcher matcher = Pattern.compile("Signal=(.)", Pattern.MULTILINE).matcher(content);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 1) {
            String dtmf = matcher.group(1);
            EventBusRegistry.getBus(EventBusType.SIP).post(new DtmfEvent(callId, dtmf));
            return true;
        } else {
            Logger.logWarn(log, "Failed to find 'Signal=' in INFO message body:\n" + content);
            return false;
        }
    }

    private boolean handleXmlMessage(String callId, String content) {
        // media control updates are treated as handled
        if (content.contains("<media_control>")) {
            return true;
        }

        // Check if this is an active speaker message
        boolean isActiveSpeakersXml = true;
        // A body that does not parse as an active speaker notification returns false, which leads
        // to a 486 reply.
        ActiveSpeakerNotification notification = ActiveSpeakerNotificationParser.parse(content);
        if (notification == null) {
            isActiveSpeakersXml = false;
        }

        if (!isActiveSpeakersXml) {
            return false;
        }

        SipCall sipCall = (SipCall) activeCalls.get(callId);

        boolean isMultispeakerConferenceCall = sipCall != null && sipCall.isMultiSpeakerConferenceCall();

        // The notification is posted when VAD display is off and either a speaker is named or the
        // call is not a multi-speaker conference. An unnamed speaker in a multi-speaker call, or
        // VAD display on, starts polling instead.
        boolean shouldSendActiveSpeakerMessage =
                (!TextUtils.isEmpty(notification.activeSpeaker) || !isMultispeakerConferenceCall) && //either speaker is not empty or not a multi-speaker conference call
                        !settingsStore.getSettingsModel().isDisplayVadLevel();

        if (shouldSendActiveSpeakerMessage) {
            EventBusRegistry.getBus(EventBusType.SIP).post(new ActiveSpeakerEvent(callId, notification));
        } else {
            // If we are receiving empty active-speakers xml in a multiparty conference call,
            // or the VAD level is displayed, then get the audio media and feed it to the VAD method to detect voice activity.
            CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);
            // Returns true whenever the notification parsed, even if no audio media was found to
            // poll.
            if (info != null) {
                Media media = sipCall.getMedia(info.getIndex());
                if (media != null) {
                    try {
                        AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                        startVoiceActivityPolling(callId, audioMedia);
                    } catch (Exception e) {
                        Logger.logDebugWithThrowable(log, "handleXmlMsg(): Error while trying to get AudioMedia:", e);
                    }
                }
            }
        }
        return true;
    }

    // periodically checks for a voice activity for callId using the audio media received
    private void startVoiceActivityPolling(final String callId, final AudioMedia media) {
        // The handler uses the main looper, so the polling runs on the main thread, and
        // checkVoiceActivity registers that thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Clearing the handler cancels any earlier polling, so only the most recent call is polled
        // at a time.
        handler.removeCallbacksAndMessages(null);

        consecutiveZeroLevels = 0;
        firstVoiceDetected = false;

        // The first check runs at once; later checks follow at 500 ms intervals.
        final int initialDelay = 500;
        final PjSipAdapter adapter = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onVoiceActivity(adapter, media, callId);
                // Polling stops at the fourth consecutive zero reading, at least 1.5 seconds after
                // the first zero. An empty notification then clears the speaker, and the next
                // non-zero reading may announce voice again.
                if (getConsecutiveZeroLevels(adapter) >= 4) {
                    Logger.logWarn(getLogger(), "Stopping VAD due to reaching maximum consecutive zero levels");
                    ActiveSpeakerNotification activeSpeakerNotification = new ActiveSpeakerNotification();
                    EventBusRegistry.getBus(EventBusType.SIP).post(new ActiveSpeakerEvent(callId, activeSpeakerNotification)); //Send empty notification to clear the active speaker
                    setFirstVoiceDetected(adapter, false); //Reset the flag for the next detection
                } else {
                    getHandler(adapter).postDelayed(this, initialDelay); //using initial delay for the next poll
                }
            }
        });
    }

    // This method handles the voice activity check
    private void checkVoiceActivity(AudioMedia audioMedia, String callId) {
        try {
            // Check if AudioMedia is null or not
            if (audioMedia == null) {
                Logger.logWarn(log, "AudioMedia is null, skipping voice activity check.");
                return;
            }

            // Called from the main thread through the polling Runnable, so that thread must be
            // registered before getTxLevel.
            registerThread();

            float txLevel = audioMedia.getTxLevel();
            Logger.logDebug(log, "Voice activity txLevel: " + txLevel);

            // Every poll posts the raw level, whether or not it counts as voice.
            EventBusRegistry.getBus(EventBusType.SIP).post(new AmplitudeEvent(txLevel));

            // Zero or negative levels extend the silence run; any positive level resets it to 0.
            if (txLevel <= 0.0f) {
                consecutiveZeroLevels++;
                Logger.logDebug(log, "Consecutive zero levels: " + consecutiveZeroLevels);
            } else {
                // Reset the consecutiveZeroLevels count if non-zero data is received
                consecutiveZeroLevels = 0;
                // Only the first voice after a start or reset is announced, with the speaker set
                // to "Conference".
                if (!firstVoiceDetected) {
                    Logger.logInfo(log, "First detected voice activity for callId: " + callId);
                    ActiveSpeakerNotification notification = new ActiveSpeakerNotification();
                    notification.activeSpeaker = "Conference";
                    EventBusRegistry.getBus(EventBusType.SIP).post(new ActiveSpeakerEvent(callId, notification));
                    firstVoiceDetected = true;
                }
            }
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "Error during voice activity check: " + e.getMessage(), e);
        }
    }

    private boolean checkTelephoneEvent(String message) {
        // Finds an SDP line such as "a=rtpmap:101 telephone-event/8000". The pattern always has
        // two groups, so the result is simply whether a match was found.
        Matcher matcher = Pattern.compile("(a=.*telephone-event)\\/(\\d*)").matcher(message);
        boolean success = matcher.find();
        if (success && matcher.groupCount() >= 2) {
            return true;
        } else {
            Logger.logTrace(log, "checkTelephoneEvent() could not find telephone event in sip message");
            return false;
        }
    }

    //endregion

    @Override
    public void onCallState(SipCall sipCall, OnCallStateParam prm) {
        // The status code stays 0 if getInfo throws, which leaves the reason None below.
        int lastStatusCode = 0;
        try {
            Logger.logDebug(log, "onCallState callId: " + sipCall.getId() + " state: " + sipCall.getInfo().getState() + " lastStatusCode: " + sipCall.getInfo().getLastStatusCode() + " lastReason :" + sipCall.getInfo().getLastReason());
            lastStatusCode = sipCall.getInfo().getLastStatusCode();
        } catch (Exception e) {
            Logger.logError(log, e.toString());
        }

        try {
            Call call = CallConverter.convert(sipCall);
            call.logCall();

            // Calls that convert to CallState.None post no event, and a null conversion throws
            // into the catch below.
            if (call.getCallState() == CallState.None) {
                return;
            }

            // A disconnect stops voice polling for every call, not only this one, and drops the
            // call from both maps before the native call is deleted.
            if (call.getCallState() == CallState.Disconnected) {
                consecutiveZeroLevels = 0;
                firstVoiceDetected = false;

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                closeRemoteVideo(sipCall);
                endedCalls.remove(Integer.toString(sipCall.getId()));
                activeCalls.remove(Integer.toString(sipCall.getId()));
                // On the SIP thread this deletes the native call immediately, so nothing below may
                // touch sipCall; only the converted call and prm are used.
                scheduleCallCleanup(sipCall);
            }

            String wholeMessage = "";
            // The raw message text is taken from the event by its type: a transaction state, a
            // sent message or a received message. Other event types leave it "".
            if (prm.getE().getType() == 5) { // transaction state
                if (prm.getE().getBody().getTsxState().getType() == 2) { // TX message
                    wholeMessage = prm.getE().getBody().getTsxState().getSrc().getTdata().getWholeMsg();
                } else if (prm.getE().getBody().getTsxState().getType() == 3) { // RX message
                    wholeMessage = prm.getE().getBody().getTsxState().getSrc().getRdata().getWholeMsg();
                }
            } else if (prm.getE().getType() == 2) { // TX message
                wholeMessage = prm.getE().getBody().getTxMsg().getTdata().getWholeMsg();
            } else if (prm.getE().getType() == 3) { // RX message
                wholeMessage = prm.getE().getBody().getRxMsg().getRdata().getWholeMsg();
            }

            CallExtensionsMap headers = parseXHeaders(wholeMessage);
            call.getHeaderExtensions().putAll(headers);

            // For outgoing calls in Connecting, the message carries the callee's answer. Its
            // X-Version and telephone-event support are read from it.
            if (call.isOutGoing() && call.getCallState() == CallState.Connecting) {
                call.setClientVersion(parseClientVersion(wholeMessage));
                call.setSupportTelephoneEvent(checkTelephoneEvent(wholeMessage)); // telephone event support
            }

            CallStateReason callStateReason = CallStateReason.None;

            // A non-zero last status code is mapped to a reason. For outgoing calls, a Q.850
            // CALL_REJECTED text overrides that mapping.
            if (lastStatusCode != 0) {
                callStateReason = CallStateReason.fromValue(lastStatusCode);
            }

            if (call.isOutGoing() && parseReasonText(wholeMessage).equals("CALL_REJECTED")) {
                callStateReason = CallStateReason.DeclinedCallRejected;
            }

            EventBusRegistry.getBus(EventBusType.SIP).post(new CallStateEvent(call, call.getCallState(), callStateReason));
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "onCallState: error while getting call info", e);
        }
    }

    @Override
    public void onCallMediaState(SipCall sipCall, OnCallMediaStateParam prm) {
        Logger.logTrace(log, "onCallMediaState call " + sipCall.getId());
        try {

            MediaState mediaState = null;

            // The call's audio is connected to the capture and playback devices, but its receive
            // and transmit levels are both set to 0. Nothing is heard or sent until something
            // raises them, such as muteMicInternal or muteCallInternal with shouldMute false.
            CallMediaInfo info = MediaInfoLookup.findAudioMediaInfo(sipCall);
            if (info != null) {
                Media media = sipCall.getMedia(info.getIndex());
                if (media != null) {
                    try {
                        AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                        mediaState = MediaState.Audio;

                        audioMedia.adjustRxLevel(0);
                        // Unless a separate audio transmission has opened the microphone, the
                        // sound device is put back into mode 1 for each new media state.
                        if (!micOpened) {
                            Logger.logDebug(log, "onCallMediaState micOpened is false, set speaker only");
                            endpoint.audDevManager().setSndDevMode(1); /* speaker mode only*/
                        }

                        //connect mic to the remote
                        endpoint.audDevManager().getCaptureDevMedia().startTransmit(audioMedia);
                        //connect the remote to the speaker
                        audioMedia.startTransmit(endpoint.audDevManager().getPlaybackDevMedia());
                        audioMedia.adjustTxLevel(0); //mute mic
                    } catch (Exception e) {
                        Logger.logError(log, "Error when trying to onCallMediaState (audio): " + e);
                    }
                }
            }

            // With a video stream, the call gets a remote window for its incoming video and a
            // preview on the account's default capture device, which is 1 as set in applyConfig.
            CallMediaInfo videoMediaInfo = MediaInfoLookup.findVideoMediaInfo(sipCall);
            if (videoMediaInfo != null) {
                videoMediaInfo.setVideoCapDev(accountConfig.getVideoConfig().getDefaultCaptureDevice());
                sipCall.setVidWin(new VideoWindow(videoMediaInfo.getVideoIncomingWindowId()));
                sipCall.setVidPrev(new VideoPreview(videoMediaInfo.getVideoCapDev()));

                // Video overrides Audio, so a call with both streams reports Video. The Audio
                // media type below is then set only for calls without video.
                mediaState = MediaState.Video;
            }

            Call call = CallConverter.convert(sipCall);

            if (mediaState == MediaState.Audio) {
                call.setMediaType(MediaType.Audio);
            }

            // mediaState stays null when neither stream is found, and the event is still posted
            // with it.
            EventBusRegistry.getBus(EventBusType.SIP).post(new MediaStateEvent(call, mediaState));
        } catch (Exception e) {
            Logger.logError(log, "Error when trying to onCallMediaState: " + e);
        }
    }

    @Override
    public void onCallRxReinvite(SipCall sipCall, OnCallRxReinviteParam prm) {
        Logger.logDebug(log, "onCallRxReinvite callId: " + sipCall.getId());
        try {
            // Incoming re-INVITEs are reported as a ReInvite state with no reason, except for
            // calls that convert to CallState.None.
            Call call = CallConverter.convert(sipCall);
            CallState callState = call.getCallState();
            if (callState == CallState.None) {
                return;
            }

            EventBusRegistry.getBus(EventBusType.SIP).post(new CallStateEvent(call, CallState.ReInvite, CallStateReason.None));
        } catch (Exception e) {
            Logger.logDebugWithThrowable(log, "onCallState: error while getting call info", e);
        }
    }

    @Override
    public void onCallMediaEvent(SipCall sipCall, OnCallMediaEventParam prm){

    }

    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
        System.out.println("======== " + "OnInstantMessageStatusParam" + " ======== ");
        System.out.println("Reson     : " + prm.getReason());
        System.out.println("getMsgBody       : " + prm.getMsgBody());

        ArrayList<String> l = new ArrayList<String>();

        l.add(prm.getToUri());
    }

    @Override
    public void onDtmfReceived(SipCall sipCall, OnDtmfDigitParam prm) {
        // Digits received here are posted as the same DtmfEvent as those parsed from INFO bodies,
        // so subscribers handle both alike.
        Logger.logDebug(log, "onDtmfReceived: dtmf " + prm.getDigit());
        String callId = Integer.toString(sipCall.getId());
        EventBusRegistry.getBus(EventBusType.SIP).post(new DtmfEvent(callId, prm.getDigit()));
    }

    @Override
    public void onRxRtcp(SipCall sipCall) {
        Logger.logDebug(log, "RTCP");
        String callId = Integer.toString(sipCall.getId());
        try {
            StreamStat streamStat;
            // Stream 1 is read while this side transmits video and stream 0 otherwise. An event is
            // posted on every RTCP report, while trace logging depends on rtpStatsEnabled.
            if (sipCall.getTransmittingVideo()) {
                streamStat = sipCall.getStreamStat(1); //video
            } else {
                streamStat = sipCall.getStreamStat(0); //audio
            }
            EventBusRegistry.getBus(EventBusType.SIP).post(new RtcpStatsEvent(callId, streamStat));

            if (rtpStatsEnabled) {
                Logger.logTrace(log, "RTCP " + StreamStatFormatter.describeStream(streamStat));
            }
        } catch (Exception e) {
            Logger.logWarnWithThrowable(log, "onRxRtcp(): Error:", e);
        }
    }
    //endregion SipCallback implementation

}
