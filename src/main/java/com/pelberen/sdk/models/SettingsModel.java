/*
 * Holds one mutable set of configuration values with a default assigned at each declaration. The
 * values cover PTT signalling, audio and Bluetooth routing, alerts, location, SIP and XMPP
 * transport, media codecs and sync intervals. Callers read and change the values one at a time
 * through getters and setters. No setter checks or range-limits its argument, and none
 * synchronizes, so an instance shared between threads needs outside coordination. The copy
 * constructor builds a second instance from an existing one, and the two default-reply-contact
 * getters answer differently while radio mode is on.
 */
package com.pelberen.sdk.models;

import android.net.Uri;
import android.util.Size;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.location.LocationAccuracyLevel;
import com.pelberen.sdk.models.location.UserLocationMethod;
import com.pelberen.sdk.models.sip.PttType;
import com.pelberen.sdk.models.sip.SipStack;
import com.pelberen.sdk.models.sip.TransportType;
import com.pelberen.sdk.models.sip.VideoMaxBandWidth;
import com.pelberen.sdk.models.sip.VideoMode;
import com.pelberen.sdk.models.userProfile.CallsMode;

/**
 * The instance is a plain value holder whose state changes only through its setters. After the
 * copy constructor has run, calling a setter on either the source or the copy leaves the other
 * unchanged, because each field is assigned on its own.
 */
public class SettingsModel {


    /**
     * Starts as an empty string rather than null. setUserToken stores whatever it receives, so
     * this field is null only after an explicit null is set.
     */
    private String userToken = "";

    private String loginPhoneNumber = "";

    private boolean reportStatistics = true;

    /**
     * The three PTT markers default to one character each. Their setters accept any string, empty
     * or longer, because nothing here checks length or content.
     */
    private String pttOn = "*";
    private String pttOff = "#";
    private String pttBusy = "+";

    /**
     * Defaults to PttType.SIP_INFO. setPttType replaces it with no null check, so getPttType
     * returns whatever was last set.
     */
    private PttType pttType = PttType.SIP_INFO;

    /**
     * The default keep-alive timeout (6000) is 1000 larger than the default interval (5000). The
     * two values have separate setters, so nothing here keeps the timeout above the interval once
     * either one changes.
     */
    private long pttKeepAliveInterval = 5000;
    private long pttKeepAliveTimeout = 6000;

    /**
     * Stands apart from the keep-alive pair and defaults to 3000. It changes only through
     * setPttOnTimeout, which accepts zero or negative values as given.
     */
    private long pttOnTimeout = 3000;


    private boolean speakerOnCallStart = false;

    private boolean displayVadLevel = false;

    /**
     * Sound and vibration cues for incoming PTT are separate flags, both on by default, so either
     * can be turned off alone. Their getters carry an isEnable prefix that these field names lack.
     */
    private boolean pttSoundIndicationOnIncoming = true;
    private boolean pttVibrationIndicationOnIncoming = true;

    private boolean textToSpeechReadingOnSplashAlerts = true;

    /**
     * The sender-name and recipient-name reading flags are independent of each other and of
     * textToSpeechReadingOnSplashAlerts. Turning that flag off does not change these two.
     */
    private boolean ttsReadSenderName = true;
    private boolean ttsReadRecipientName = true;

    private boolean pttVibrateDuringIncomingPtt = false;
    private boolean pttEarphonesLockButton = false;
    private boolean pttSoundIndicationOnOut = true;

    private boolean cancelPttRequestSound = true;

    /**
     * Defaults to Logger.LogLevel.INFO. The copy constructor carries the level over, so a copy
     * logs at the same threshold as its source.
     */
    private Logger.LogLevel logLevel = Logger.LogLevel.INFO;

    /**
     * Defaults to 30, and no unit is fixed in this class. setSessionTimeout stores zero or
     * negative values unchanged.
     */
    private int sessionTimeout = 30;
    private int callLogsCount = 10;

    /**
     * A plain int defaulting to 100. Any int passed to setEmergencyCallPriority is kept as given,
     * since no range is enforced.
     */
    private int emergencyCallPriority = 100;




    /**
     * Location use is on by default with Medium accuracy. The enable flag and the accuracy level
     * are set separately, so changing the level does not turn location on.
     */
    private boolean useLocation = true;
    private LocationAccuracyLevel locationAccuracyLevel = LocationAccuracyLevel.Medium;

    /**
     * recentIsHomepage and homePageTab are stored independently. Setting one never adjusts the
     * other.
     */
    private boolean recentIsHomepage = false;
    private HomePageTab homePageTab = HomePageTab.PTT;


    private UserLocationMethod userLocationMethod = UserLocationMethod.Always;


    /**
     * Partial focus mode is on by default. setPartialFocusMode does not update
     * userChangedPartialFocusMode; each of the two changes only through its own setter.
     */
    private boolean partialFocusMode = true;

    private boolean receiveSosAlerts = true;

    private boolean userChangedPartialFocusMode = false;

    private boolean latchedCallingPosition = true;

    private PttFromVolume pttOnVolumeButtons = PttFromVolume.none;

    /**
     * Each ringtone category has a type, which defaults to app_default, and a Uri, which starts
     * null. The type and the Uri are set separately, and nothing here keeps them consistent with
     * each other.
     */
    private RingtoneType chatRingtoneType = RingtoneType.app_default;
    private RingtoneType taskRingtoneType = RingtoneType.app_default;
    private RingtoneType criticalRingtoneType = RingtoneType.app_default;
    private Uri chatRingtoneUri;
    private Uri taskRingtoneUri;
    private Uri criticalRingtoneUri;


    /**
     * The chat, task and critical vibration flags all default to true and are independent.
     * speakerAlertEvenInEarpieceMode starts false.
     */
    private boolean chatVibrate = true;
    private boolean taskVibrate = true;
    private boolean speakerAlertEvenInEarpieceMode = false;
    private boolean criticalVibrate = true;

    /**
     * The defaults are FloatingButtonStatus.None, CoordinatesType.latLon and
     * HomepageButtonType.SOS. The boolean beside them starts false, and its setter drops the is
     * prefix that the field keeps.
     */
    private FloatingButtonStatus floatingButtonStatus = FloatingButtonStatus.None;
    private CoordinatesType coordinatesType = CoordinatesType.latLon;
    private HomepageButtonType homepageButtonType = HomepageButtonType.SOS;
    private boolean isSwitchSosButtonToToggleAudioOutput = false;


    /**
     * Both notification categories default to NotificationsType.ALL and are set independently.
     */
    private NotificationsType pttPtvNotifications = NotificationsType.ALL;

    private NotificationsType chatNotifications = NotificationsType.ALL;


    /**
     * The hotspot scan interval defaults to 30, half the validity default of 60. The two have
     * separate setters, and no relation between them is enforced.
     */
    private int hotSpotScanInterval = 30;

    private int hotSpotValidityDefaultTime = 60;

    private boolean autoPlayOnBluetooth = true;
    private boolean keepBluetoothConnectedAfterIdlePeriod = false;

    /**
     * Defaults to AudioSource.SPEAKER. It is read and written through
     * getAudioSoursWhenBluetoothDisconnects and setAudioSoursWhenBluetoothDisconnects, whose names
     * differ from this field's name.
     */
    private AudioSource whenBluetoothDisconnects = AudioSource.SPEAKER;

    private boolean pttDuringCellularCall = true;

    /**
     * Starts null, unlike whenBluetoothDisconnects, so getLastAudioSource returns null until
     * setLastAudioSource is called.
     */
    private AudioSource lastAudioSource = null;

    private boolean playToEarpiece = false;

    private boolean enableMessaging = true;

    /**
     * The default is 5000, kept apart from replyModeReturnToDefaultGroupTimeout below, which
     * defaults to 2000.
     */
    private int activeSpeakerNotificationTimeout = 5000;

    private int replyModeReturnToDefaultGroupTimeout = 2000;

    /**
     * These defaults, an empty id and last_contact, are the same values that the reply-contact
     * getters return in radio mode. With defaults in place, switching radio mode on or off
     * therefore does not change what those getters report.
     */
    private String defaultReplyContactId = "";
    private DefaultContactType defaultReplyContactType = DefaultContactType.last_contact;

    /**
     * Both ids start as empty strings, not null, and their setters store any value they are given.
     */
    private String focusModeContactId = "";
    private String radioGroupId = "";


    private int loginByDeviceSyncInterval = 20;

    /**
     * Certificate verification is on by default, and only setVerifySipCertificate changes it.
     */
    private boolean verifySipCertificate = true;

    private boolean rejectCellularWhenPttActive = false;
    private boolean isNotifyOnPttIncomingEndEnabled = false;

    private boolean lowBatteryIndication = false;

    private boolean offlineIndication = false;

    /**
     * Gates getDefaultReplyContactId and getDefaultReplyContactType. It is false by default, so
     * those getters return the stored reply contact until setRadioMode(true) is called.
     */
    private boolean isRadioMode = false;

    /**
     * Three sync or notify intervals default to 30, 240 and 1440, each with its own setter. No
     * unit is fixed here.
     */
    private int wssSyncInterval = 30;

    private int applicationVersionsSyncInterval = 240;

    private int notifyRecommendedVersionInterval = 1440;



    /**
     * Final, and bound at construction to the shared OrganizationUrls.INSTANCE. Every
     * SettingsModel, copies included, returns that same object from getOrganizationUrls, and no
     * setter can replace it.
     */
    private final OrganizationUrls organizationUrls = OrganizationUrls.INSTANCE;

    private CallsMode callsMode = CallsMode.SINGLE_CALL;

    /**
     * replyMode and sevenSecondsWindow are stored independently; nothing here derives one from the
     * other.
     */
    private ReplyMode replyMode = ReplyMode.RETURN_AFTER_7_SECONDS;

    /**
     * Boxed, so set7SecondsWindow(null) is stored as null. A caller that unboxes the result of
     * get7SecondsWindow would then throw NullPointerException.
     */
    private Boolean sevenSecondsWindow = true;

    /**
     * microphoneLevel is a float defaulting to 1.0, and gainVolume is an int defaulting to 100.
     * They are separate values on different scales, and neither setter limits its range.
     */
    private float microphoneLevel = 1.0F;

    private int gainVolume = 100;

    private SipStack sipStack = SipStack.PjSip;

    /**
     * A signed short holds only -32768 to 32767. A caller that casts a port such as 50000 to short
     * stores -15536, and masking with 0xFFFF recovers 50000. The default is 0.
     */
    private short transportPort = 0;

    private boolean useRegistrar = false;

    /**
     * Defaults to TransportType.TCP. setSipTransportType names its parameter transportType but
     * writes this field.
     */
    private TransportType sipTransportType = TransportType.TCP;

    /**
     * Non-empty by default, unlike registerPort and proxyPort, which start as empty strings.
     */
    private String registerDomain = "registrar.example";

    /**
     * The ports are kept as strings and are never parsed here, so non-numeric text is stored as
     * given. xmppPort alone defaults to a non-empty value, "5222".
     */
    private String registerPort = "";

    /**
     * This field and the video and codec flags below are boxed Booleans. Their setters accept
     * null, and a caller that unboxes a null from the matching getter throws NullPointerException.
     */
    private Boolean useProxy = false;

    private String proxyPort = "";

    private String xmppPort = "5222";

    /**
     * Video is on by default with H264 enabled and H263 disabled. Each flag is set independently.
     */
    private Boolean useVideo = true;

    private Boolean useH264 = true;

    private Boolean useH263 = false;




    /**
     * BFCP is off by default, and bfcpUseTCP is a separate flag that setEnableBFCP does not touch.
     */
    private Boolean enableBFCP = false;

    private Boolean bfcpUseTCP = false;

    /**
     * The defaults are VideoMaxBandWidth.kbps1920 and VideoMode.MOTION.
     */
    private VideoMaxBandWidth maxBandWidth = VideoMaxBandWidth.kbps1920;

    private VideoMode videoMode = VideoMode.MOTION;

    private Boolean enableNetSense = false;

    /**
     * Of the nine audio codec and telephone-event flags that follow, only useOPUS defaults to
     * true. Each has its own setter.
     */
    private Boolean usePCMA = false;

    private Boolean usePCMU = false;

    private Boolean useAMR = false;

    private Boolean useAMR_WB = false;

    private Boolean useOPUS = true;

    private Boolean useG729 = false;

    private Boolean useTelephoneEvent = false;

    private Boolean useSpeex_NB = false;

    private Boolean useSpeex_WB = false;

    /**
     * The RTCP timeout flag and its value of 12000 are stored separately. setRtcpTimeOut does not
     * turn the flag on, and turning the flag off leaves the value in place.
     */
    private boolean enabledRtcpTimeOut = true;

    private int rtcpTimeOut = 12000;

    /**
     * Each instance gets its own NetKeeperSetting at construction. setNetKeeperSetting stores the
     * caller's reference itself, so the model and the caller then share that object.
     */
    private NetKeeperSetting netKeeperSetting = new NetKeeperSetting();

    private boolean enableRtpStatistics = false;

    private boolean enableAttachments = true;

    /**
     * Defaults to 480 by 704. android.util.Size is immutable, so getVideoSize returns the stored
     * instance directly. The copy constructor does not take this value from its source.
     */
    private Size videoSize = new Size(480, 704);

    /**
     * Has no initializer, so it starts at 0.
     */
    private int preferredAppearanceStyle;

    /**
     * Has no initializer, so it starts null, unlike most other strings here, which start empty.
     */
    private String repeatOfflineAlert;

    public String getUserToken() {
        return userToken;
    }

    public String getLoginPhoneNumber() {
        return loginPhoneNumber;
    }

    public boolean isReportStatistics() {
        return reportStatistics;
    }

    public String getPttOn() {
        return pttOn;
    }

    public String getPttOff() {
        return pttOff;
    }

    public String getPttBusy() {
        return pttBusy;
    }

    public PttType getPttType() {
        return pttType;
    }

    public long getPttKeepAliveInterval() {
        return pttKeepAliveInterval;
    }

    public long getPttKeepAliveTimeout() {
        return pttKeepAliveTimeout;
    }

    public long getPttOnTimeout() {
        return pttOnTimeout;
    }

    public boolean isSpeakerOnCallStart() {
        return speakerOnCallStart;
    }

    /**
     * The getter name adds an isEnable prefix, but the method returns the
     * pttSoundIndicationOnIncoming field directly.
     */
    public boolean isEnablePttSoundIndicationOnIncoming() {
        return pttSoundIndicationOnIncoming;
    }

    public boolean isEnablePttVibrationIndicationOnIncoming() {
        return pttVibrationIndicationOnIncoming;
    }

    public boolean isTextToSpeechReadingOnSplashAlerts() {
        return textToSpeechReadingOnSplashAlerts;
    }

    public boolean isTtsReadSenderName() {
        return ttsReadSenderName;
    }

    public boolean isTtsReadRecipientName() {
        return ttsReadRecipientName;
    }

    public boolean isPttVibrateDuringIncomingPtt() {
        return pttVibrateDuringIncomingPtt;
    }

    public boolean isDisplayVadLevel() {
        return displayVadLevel;
    }

    public boolean isEnablePttSoundIndicationOnOut() {
        return pttSoundIndicationOnOut;
    }

    public boolean isCancelPttRequestSound() {
        return cancelPttRequestSound;
    }

    public boolean isPttEarphonesLockButton() {
        return pttEarphonesLockButton;
    }

    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getEmergencyCallPriority() {
        return emergencyCallPriority;
    }

    public boolean isUseLocation() {
        return useLocation;
    }

    public LocationAccuracyLevel getLocationAccuracyLevel() {
        return locationAccuracyLevel;
    }

    public UserLocationMethod getUserLocationMethod() {
        return userLocationMethod;
    }

    public boolean isLatchedCallingPosition() {
        return latchedCallingPosition;
    }

    public boolean isPartialFocusMode() {
        return partialFocusMode;
    }

    public boolean isReceiveSosAlerts() {
        return receiveSosAlerts;
    }

    public boolean isUserChangedPartialFocusMode() {
        return userChangedPartialFocusMode;
    }

    public PttFromVolume getPttOnVolumeButtons() {
        return pttOnVolumeButtons;
    }

    public RingtoneType getChatRingtoneType() {
        return chatRingtoneType;
    }

    public RingtoneType getTaskRingtoneType() {
        return taskRingtoneType;
    }

    public RingtoneType getCriticalRingtoneType() {
        return criticalRingtoneType;
    }

    public boolean isChatVibrate() {
        return chatVibrate;
    }

    public boolean isSpeakerAlertEvenInEarpieceMode() {
        return speakerAlertEvenInEarpieceMode;
    }

    public boolean isTaskVibrate() {
        return taskVibrate;
    }

    public boolean isCriticalVibrate() {
        return criticalVibrate;
    }

    public Uri getChatRingtoneUri() {
        return chatRingtoneUri;
    }

    public Uri getTaskRingtoneUri() {
        return taskRingtoneUri;
    }

    public Uri getCriticalRingtoneUri() {
        return criticalRingtoneUri;
    }


    public FloatingButtonStatus getFloatingButtonStatus() {
        return floatingButtonStatus;
    }

    public CoordinatesType getCoordinatesType() {
        return coordinatesType;
    }

    public HomepageButtonType getHomepageButtonType() {
        return homepageButtonType;
    }

    public boolean isSwitchSosButtonToToggleAudioOutput() {
        return isSwitchSosButtonToToggleAudioOutput;
    }

    public NotificationsType getPttPtvNotifications() {
        return pttPtvNotifications;
    }

    public NotificationsType getChatNotifications() {
        return chatNotifications;
    }

    public int getHotSpotScanInterval() {
        return hotSpotScanInterval;
    }

    public int getHotSpotValidityDefaultTime() {
        return hotSpotValidityDefaultTime;
    }

    public boolean isAutoPlayOnBluetooth() {
        return autoPlayOnBluetooth;
    }

    public boolean isKeepBluetoothConnectedAfterIdlePeriod() {
        return keepBluetoothConnectedAfterIdlePeriod;
    }

    public boolean isPttDuringCellularCall() {
        return pttDuringCellularCall;
    }

    /**
     * Returns null until setLastAudioSource has been called on this instance or on the source of a
     * copy.
     */
    public AudioSource getLastAudioSource() {
        return lastAudioSource;
    }

    public int getActiveSpeakerNotificationTimeout() {
        return activeSpeakerNotificationTimeout;
    }

    public int getReplyModeReturnToDefaultGroupTimeout() {
        return replyModeReturnToDefaultGroupTimeout;
    }

    /**
     * In radio mode this returns an empty string without reading or clearing the stored id. For
     * example, with the stored id "g1" it returns "" while isRadioMode is true and "g1" again
     * after setRadioMode(false).
     */
    public String getDefaultReplyContactId() {
        if (isRadioMode()) {
            return "";
        }

        return defaultReplyContactId;
    }

    /**
     * Mirrors getDefaultReplyContactId: in radio mode it returns last_contact, while the stored
     * type is kept and reported again once radio mode is turned off.
     */
    public DefaultContactType getDefaultReplyContactType() {
        if (isRadioMode()) {
            return DefaultContactType.last_contact;
        }

        return defaultReplyContactType;
    }

    public boolean isRecentIsHomepage() {
        return recentIsHomepage;
    }

    public HomePageTab getHomePageTab() {
        return homePageTab;
    }

    public String getFocusModeContactId() {
        return focusModeContactId;
    }

    public String getRadioGroupId() {
        return radioGroupId;
    }

    public int getLoginByDeviceSyncInterval() {
        return loginByDeviceSyncInterval;
    }

    /**
     * Provide object that describes all organization URLs.
     *
     * @return A URLs object.
     */
    public OrganizationUrls getOrganizationUrls() {
        return organizationUrls;
    }

    public int getWssSyncInterval() {
        return wssSyncInterval;
    }

    public int getApplicationVersionsSyncInterval() {
        return applicationVersionsSyncInterval;
    }

    public SipStack getSipStack() {
        return sipStack;
    }

    public short getTransportPort() {
        return transportPort;
    }

    public boolean isUseRegistrar() {
        return useRegistrar;
    }

    public boolean isVerifySipCertificate() {
        return verifySipCertificate;
    }

    public TransportType getSipTransportType() {
        return sipTransportType;
    }

    public String getRegisterDomain() {
        return registerDomain;
    }

    public String getRegisterPort() {
        return registerPort;
    }

    /**
     * Can return null if setUseProxy(null) was called, because the field is boxed.
     */
    public Boolean getUseProxy() {
        return useProxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getXmppPort() {
        return xmppPort;
    }

    public Boolean getUseVideo() {
        return useVideo;
    }

    public int getNotifyRecommendedVersionInterval() {
        return notifyRecommendedVersionInterval;
    }

    public CallsMode getCallsMode() {
        return callsMode;
    }

    public ReplyMode getReplyMode() {
        return replyMode;
    }

    public Boolean get7SecondsWindow() {
        return sevenSecondsWindow;
    }

    public float getMicrophoneLevel() {
        return microphoneLevel;
    }

    public int getGainVolume() {
        return gainVolume;
    }

    public Boolean getUseH264() {
        return useH264;
    }

    public Boolean getUseH263() {
        return useH263;
    }

    public Boolean getEnableNetSense() {
        return enableNetSense;
    }

    public Boolean getEnableBFCP() {
        return enableBFCP;
    }

    public Boolean getBfcpUseTCP() {
        return bfcpUseTCP;
    }

    public VideoMaxBandWidth getMaxBandWidth() {
        return maxBandWidth;
    }

    public VideoMode getVideoMode() {
        return videoMode;
    }

    public Boolean getUseSpeex_NB() {
        return useSpeex_NB;
    }

    public Boolean getUseSpeex_WB() {
        return useSpeex_WB;
    }

    public Boolean getUsePCMA() {
        return usePCMA;
    }

    public Boolean getUsePCMU() {
        return usePCMU;
    }

    public Boolean getUseAMR() {
        return useAMR;
    }

    public Boolean getUseAMR_WB() {
        return useAMR_WB;
    }

    public Boolean getUseOPUS() {
        return useOPUS;
    }

    public Boolean getUseG729() {
        return useG729;
    }

    public Boolean getUseTelephoneEvent() {
        return useTelephoneEvent;
    }

    public boolean isEnabledRtcpTimeOut() {
        return enabledRtcpTimeOut;
    }

    public int getRtcpTimeOut() {
        return rtcpTimeOut;
    }

    public NetKeeperSetting getNetKeeperSetting() {
        return netKeeperSetting;
    }

    public boolean isEnableRtpStatistics() {
        return enableRtpStatistics;
    }

    /**
     * The field is a primitive boolean, so the result is autoboxed and never null, unlike the
     * codec getters.
     */
    public Boolean getEnableMessaging() {
        return enableMessaging;
    }

    public boolean isRejectCellularWhenPttActive() {
        return rejectCellularWhenPttActive;
    }

    public boolean isNotifyOnPttIncomingEndEnabled() {
        return isNotifyOnPttIncomingEndEnabled;
    }

    /**
     * Autoboxes a primitive field, so the result is never null even though the return type is
     * Boolean.
     */
    public Boolean getEnableAttachments() {
        return enableAttachments;
    }

    /**
     * Returns whenBluetoothDisconnects; the spelling of the method name is kept as it stands.
     */
    public AudioSource getAudioSoursWhenBluetoothDisconnects() {
        return whenBluetoothDisconnects;
    }

    public boolean isLowBatteryIndication() {
        return lowBatteryIndication;
    }

    public boolean isOfflineIndication() {
        return offlineIndication;
    }

    /**
     * On an instance made by the copy constructor this returns 480 by 704 until setVideoSize is
     * called, whatever size the source held.
     */
    public Size getVideoSize() {
        return videoSize;
    }

    public int getPreferredAppearanceStyle() {
        return preferredAppearanceStyle;
    }

    public String getRepeatOfflineAlert() {
        return repeatOfflineAlert;
    }

    /**
     * Read by the two default-reply-contact getters, which switch to fixed results whenever this
     * is true.
     */
    public boolean isRadioMode() {
        return isRadioMode;
    }


    public void setRejectCellularWhenPttActive(boolean rejectCellularWhenPttActive) {
        this.rejectCellularWhenPttActive = rejectCellularWhenPttActive;
    }

    public void setReportStatistics(boolean reportStatistics) {
        this.reportStatistics = reportStatistics;
    }

    public void setPttType(PttType pttType) {
        this.pttType = pttType;
    }

    public void setPttBusy(String pttBusy) {
        this.pttBusy = pttBusy;
    }

    public void setPttKeepAliveInterval(long pttKeepAliveInterval) {
        this.pttKeepAliveInterval = pttKeepAliveInterval;
    }

    public void setPttKeepAliveTimeout(long pttKeepAliveTimeout) {
        this.pttKeepAliveTimeout = pttKeepAliveTimeout;
    }

    public void setPttOn(String pttOn) {
        this.pttOn = pttOn;
    }

    public void setPttOff(String pttOff) {
        this.pttOff = pttOff;
    }

    public void setPttOnTimeout(long pttOnTimeout) {
        this.pttOnTimeout = pttOnTimeout;
    }

    public void setSpeakerOnCallStart(boolean speakerOnCallStart) {
        this.speakerOnCallStart = speakerOnCallStart;
    }

    public void setPttSoundIndicationOnIncoming(boolean pttSoundIndicationOnIncoming) {
        this.pttSoundIndicationOnIncoming = pttSoundIndicationOnIncoming;
    }

    public void setPttVibrationIndicationOnIncoming(boolean pttVibrationIndicationOnIncoming) {
        this.pttVibrationIndicationOnIncoming = pttVibrationIndicationOnIncoming;
    }

    public void setTextToSpeechReadingOnSplashAlerts(boolean textToSpeechReadingOnSplashAlerts) {
        this.textToSpeechReadingOnSplashAlerts = textToSpeechReadingOnSplashAlerts;
    }

    public void setTtsReadSenderName(boolean ttsReadSenderName) {
        this.ttsReadSenderName = ttsReadSenderName;
    }

    public void setTtsReadRecipientName(boolean ttsReadRecipientName) {
        this.ttsReadRecipientName = ttsReadRecipientName;
    }

    public void setPttVibrateDuringIncomingPtt(boolean pttVibrateDuringIncomingPtt) {
        this.pttVibrateDuringIncomingPtt = pttVibrateDuringIncomingPtt;
    }

    public void setPttEarphonesLockButton(boolean pttEarphonesLockButton) {
        this.pttEarphonesLockButton = pttEarphonesLockButton;
    }

    public void setDisplayVadLevel(boolean displayVadLevel) {
        this.displayVadLevel = displayVadLevel;
    }

    public void setEnablePttSoundIndicationOnOut(boolean pttSoundIndicationOnOut) {
        this.pttSoundIndicationOnOut = pttSoundIndicationOnOut;
    }

    public void setCancelPttRequestSound(boolean cancelPttRequestSound) {
        this.cancelPttRequestSound = cancelPttRequestSound;
    }

    public void setLogLevel(Logger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setEmergencyCallPriority(int emergencyCallPriority) {
        this.emergencyCallPriority = emergencyCallPriority;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    public void setLocationAccuracyLevel(LocationAccuracyLevel locationAccuracyLevel) {
        this.locationAccuracyLevel = locationAccuracyLevel;
    }

    public void setUserLocationMethod(UserLocationMethod userLocationMethod) {
        this.userLocationMethod = userLocationMethod;
    }

    public void setLatchedCallingPosition(boolean latchedCallingPosition) {
        this.latchedCallingPosition = latchedCallingPosition;
    }

    public void setPartialFocusMode(boolean partialFocusMode) {
        this.partialFocusMode = partialFocusMode;
    }

    public void setReceiveSosAlerts(boolean receiveSosAlerts) {
        this.receiveSosAlerts = receiveSosAlerts;
    }

    public void setUserChangedPartialFocusMode(boolean userChangedPartialFocusMode) {
        this.userChangedPartialFocusMode = userChangedPartialFocusMode;
    }

    public void setPttOnVolumeButtons(PttFromVolume pttOnVolumeButtons) {
        this.pttOnVolumeButtons = pttOnVolumeButtons;
    }

    public void setChatRingtoneType(RingtoneType chatRingtoneType) {
        this.chatRingtoneType = chatRingtoneType;
    }

    public void setTaskRingtoneType(RingtoneType taskRingtoneType) {
        this.taskRingtoneType = taskRingtoneType;
    }

    public void setCriticalRingtoneType(RingtoneType criticalRingtoneType) {
        this.criticalRingtoneType = criticalRingtoneType;
    }

    public void setChatVibrate(boolean chatVibrate) {
        this.chatVibrate = chatVibrate;
    }

    public void setSpeakerAlertEvenInEarpieceMode(boolean speakerAlertEvenInEarpieceMode) {
        this.speakerAlertEvenInEarpieceMode = speakerAlertEvenInEarpieceMode;
    }

    public void setTaskVibrate(boolean taskVibrate) {
        this.taskVibrate = taskVibrate;
    }

    public void setCriticalVibrate(boolean criticalVibrate) {
        this.criticalVibrate = criticalVibrate;
    }

    public void setChatRingtoneUri(Uri chatRingtoneUri) {
        this.chatRingtoneUri = chatRingtoneUri;
    }

    public void setTaskRingtoneUri(Uri taskRingtoneUri) {
        this.taskRingtoneUri = taskRingtoneUri;
    }

    public void setCriticalRingtoneUri(Uri criticalRingtoneUri) {
        this.criticalRingtoneUri = criticalRingtoneUri;
    }

    public void setFloatingButtonStatus(FloatingButtonStatus floatingButtonStatus) {
        this.floatingButtonStatus = floatingButtonStatus;
    }

    public void setCoordinatesType(CoordinatesType coordinatesType) {
        this.coordinatesType = coordinatesType;
    }

    public void setHomepageButtonType(HomepageButtonType homepageButtonType) {
        this.homepageButtonType = homepageButtonType;
    }

    /**
     * Writes the is-prefixed field, even though the setter name drops that prefix.
     */
    public void setSwitchSosButtonToToggleAudioOutput(boolean switchSosButtonToToggleAudioOutput) {
        this.isSwitchSosButtonToToggleAudioOutput = switchSosButtonToToggleAudioOutput;
    }

    public void setPttPtvNotifications(NotificationsType pttPtvNotifications) {
        this.pttPtvNotifications = pttPtvNotifications;
    }

    public void setChatNotifications(NotificationsType chatNotifications) {
        this.chatNotifications = chatNotifications;
    }

    public void setHotSpotScanInterval(int hotSpotScanInterval) {
        this.hotSpotScanInterval = hotSpotScanInterval;
    }

    public void setHotSpotValidityDefaultTime(int hotSpotValidityDefaultTime) {
        this.hotSpotValidityDefaultTime = hotSpotValidityDefaultTime;
    }

    public void setAutoPlayOnBluetooth(boolean autoPlayOnBluetooth) {
        this.autoPlayOnBluetooth = autoPlayOnBluetooth;
    }

    public void setKeepBluetoothConnectedAfterIdlePeriod(boolean keepBluetoothConnectedAfterIdlePeriod) {
        this.keepBluetoothConnectedAfterIdlePeriod = keepBluetoothConnectedAfterIdlePeriod;
    }

    public void setPttDuringCellularCall(boolean pttDuringCellularCall) {
        this.pttDuringCellularCall = pttDuringCellularCall;
    }

    /**
     * Accepts null, which returns the field to its starting state.
     */
    public void setLastAudioSource(AudioSource lastAudioSource) {
        this.lastAudioSource = lastAudioSource;
    }

    public void setActiveSpeakerNotificationTimeout(int activeSpeakerNotificationTimeout) {
        this.activeSpeakerNotificationTimeout = activeSpeakerNotificationTimeout;
    }

    public void setReplyModeReturnToDefaultGroupTimeout(int replyModeReturnToDefaultGroupTimeout) {
        this.replyModeReturnToDefaultGroupTimeout = replyModeReturnToDefaultGroupTimeout;
    }

    /**
     * Stores the id even while radio mode is on. The getter hides it until radio mode is switched
     * off, and it then becomes visible without another call.
     */
    public void setDefaultReplyContactId(String defaultReplyContactId) {
        this.defaultReplyContactId = defaultReplyContactId;
    }

    /**
     * As with the id, the stored type is kept during radio mode and only masked by the getter.
     */
    public void setDefaultReplyContactType(DefaultContactType defaultReplyContactType) {
        this.defaultReplyContactType = defaultReplyContactType;
    }

    public void setRecentIsHomepage(boolean recentIsHomepage) {
        this.recentIsHomepage = recentIsHomepage;
    }

    public void setHomePageTab(HomePageTab homePageTab) {
        this.homePageTab = homePageTab;
    }

    public void setFocusModeContactId(String focusModeContactId) {
        this.focusModeContactId = focusModeContactId;
    }

    public void setRadioGroupId(String radioGroupId) {
        this.radioGroupId = radioGroupId;
    }

    public void setWssSyncInterval(int wssSyncInterval) {
        this.wssSyncInterval = wssSyncInterval;
    }

    public void setApplicationVersionsSyncInterval(int applicationVersionsSyncInterval) {
        this.applicationVersionsSyncInterval = applicationVersionsSyncInterval;
    }

    public void setNotifyRecommendedVersionInterval(int notifyRecommendedVersionInterval) {
        this.notifyRecommendedVersionInterval = notifyRecommendedVersionInterval;
    }


    public void setCallsMode(CallsMode callsMode) {
        this.callsMode = callsMode;
    }

    public void setReplyMode(ReplyMode replyMode) {
        this.replyMode = replyMode;
    }

    public void set7SecondsWindow(Boolean sevenSecondsWindow) {
        this.sevenSecondsWindow = sevenSecondsWindow;
    }

    public void setMicrophoneLevel(float microphoneLevel) {
        this.microphoneLevel = microphoneLevel;
    }

    public void setGainVolume(int gainVolume) {
        this.gainVolume = gainVolume;
    }

    public void setSipStack(SipStack sipStack) {
        this.sipStack = sipStack;
    }

    /**
     * Takes a short, so any port above 32767 must be cast by the caller, which wraps it to a
     * negative value.
     */
    public void setTransportPort(short transportPort) {
        this.transportPort = transportPort;
    }

    public void setUseRegistrar(boolean useRegistrar) {
        this.useRegistrar = useRegistrar;
    }

    public void setVerifySipCertificate(boolean verifySipCertificate) {
        this.verifySipCertificate = verifySipCertificate;
    }

    public void setSipTransportType(TransportType transportType) {
        this.sipTransportType = transportType;
    }

    public void setRegisterDomain(String registerDomain) {
        this.registerDomain = registerDomain;
    }

    public void setRegisterPort(String registerPort) {
        this.registerPort = registerPort;
    }

    public void setUseProxy(Boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setXmppPort(String xmppPort) {
        this.xmppPort = xmppPort;
    }

    public void setUseVideo(Boolean useVideo) {
        this.useVideo = useVideo;
    }

    public void setUseH264(Boolean useH264) {
        this.useH264 = useH264;
    }

    public void setUseH263(Boolean useH263) {
        this.useH263 = useH263;
    }

    public void setEnableNetSense(Boolean enableNetSense) {
        this.enableNetSense = enableNetSense;
    }

    public void setEnableBFCP(Boolean enableBFCP) {
        this.enableBFCP = enableBFCP;
    }

    public void setBfcpUseTCP(Boolean bfcpUseTCP) {
        this.bfcpUseTCP = bfcpUseTCP;
    }

    public void setMaxBandWidth(VideoMaxBandWidth maxBandWidth) {
        this.maxBandWidth = maxBandWidth;
    }

    public void setVideoMode(VideoMode videoMode) {
        this.videoMode = videoMode;
    }

    public void setUseSpeex_NB(Boolean useSpeex_NB) {
        this.useSpeex_NB = useSpeex_NB;
    }

    public void setUseSpeex_WB(Boolean useSpeex_WB) {
        this.useSpeex_WB = useSpeex_WB;
    }

    public void setUsePCMA(Boolean usePCMA) {
        this.usePCMA = usePCMA;
    }

    public void setUsePCMU(Boolean usePCMU) {
        this.usePCMU = usePCMU;
    }

    public void setUseAMR(Boolean useAMR) {
        this.useAMR = useAMR;
    }

    public void setUseAMR_WB(Boolean useAMR_WB) {
        this.useAMR_WB = useAMR_WB;
    }

    public void setUseOPUS(Boolean useOPUS) {
        this.useOPUS = useOPUS;
    }

    public void setUseG729(Boolean useG729) {
        this.useG729 = useG729;
    }

    public void setUseTelephoneEvent(Boolean useTelephoneEvent) {
        this.useTelephoneEvent = useTelephoneEvent;
    }

    public void setEnabledRtcpTimeOut(boolean enabledRtcpTimeOut) {
        this.enabledRtcpTimeOut = enabledRtcpTimeOut;
    }

    public void setRtcpTimeOut(int rtcpTimeOut) {
        this.rtcpTimeOut = rtcpTimeOut;
    }

    /**
     * Replaces the reference rather than copying it. Later changes the caller makes to that object
     * are seen through getNetKeeperSetting.
     */
    public void setNetKeeperSetting(NetKeeperSetting netKeeperSetting) {
        this.netKeeperSetting = netKeeperSetting;
    }

    public void setEnableRtpStatistics(boolean enableRtpStatistics) {
        this.enableRtpStatistics = enableRtpStatistics;
    }

    public void setEnableMessaging(Boolean enableMessaging) {
        this.enableMessaging = enableMessaging;
    }

    public void setEnableAttachments(boolean enableAttachments) {
        this.enableAttachments = enableAttachments;
    }

    /**
     * The parameter name differs from the field name; the value lands in whenBluetoothDisconnects.
     */
    public void setAudioSoursWhenBluetoothDisconnects(AudioSource audioSourceWhenBluetoothDisconnected) {
        this.whenBluetoothDisconnects = audioSourceWhenBluetoothDisconnected;
    }

    public void setLoginPhoneNumber(String loginPhoneNumber) {
        this.loginPhoneNumber = loginPhoneNumber;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setVideoSize(Size videoRecorderSize) {
        this.videoSize = videoRecorderSize;
    }

    public void setPreferredAppearanceStyle(int preferredAppearanceStyle) {
        this.preferredAppearanceStyle = preferredAppearanceStyle;
    }

    /**
     * Despite its parameter name, this sets lowBatteryIndication.
     */
    public void setLowBatteryIndication(boolean isBatterySaverOn) {
        this.lowBatteryIndication = isBatterySaverOn;
    }

    public void setOfflineIndication(boolean offlineIndication) {
        this.offlineIndication = offlineIndication;
    }

    /**
     * Accepts null, which matches the field's starting value.
     */
    public void setRepeatOfflineAlert(String offlineAlertType) {
        this.repeatOfflineAlert = offlineAlertType;
    }

    /**
     * Changes only the flag. The stored reply contact id and type are untouched, and the two reply
     * getters switch behaviour on their next call.
     */
    public void setRadioMode(boolean radioMode) {
        isRadioMode = radioMode;
    }

    public void setNotifyOnPttIncomingEndEnabled(boolean notifyOnPttIncomingEndEnabled) {
        isNotifyOnPttIncomingEndEnabled = notifyOnPttIncomingEndEnabled;
    }


    /**
     * Copies the source field by field, and the copy does not track the source afterwards.
     * Strings, enums, Uris and boxed values are shared, but they are immutable. A null source
     * throws NullPointerException at the first field read.
     */
    public SettingsModel(final SettingsModel settingsModel) {

        this.userToken = settingsModel.userToken;

        this.loginPhoneNumber = settingsModel.loginPhoneNumber;

        this.reportStatistics = settingsModel.reportStatistics;

        // pttBusy is copied a few lines below, after pttType, so all three PTT markers carry over.
        this.pttOn = settingsModel.pttOn;
        this.pttOff = settingsModel.pttOff;

        this.pttType = settingsModel.pttType;

        this.pttBusy = settingsModel.pttBusy;

        this.pttKeepAliveInterval = settingsModel.pttKeepAliveInterval;

        this.pttKeepAliveTimeout = settingsModel.pttKeepAliveTimeout;

        this.pttOnTimeout = settingsModel.pttOnTimeout;

        this.speakerOnCallStart = settingsModel.speakerOnCallStart;

        this.displayVadLevel = settingsModel.displayVadLevel;

        this.pttSoundIndicationOnIncoming = settingsModel.pttSoundIndicationOnIncoming;
        this.pttVibrationIndicationOnIncoming = settingsModel.pttVibrationIndicationOnIncoming;

        this.textToSpeechReadingOnSplashAlerts = settingsModel.textToSpeechReadingOnSplashAlerts;

        this.ttsReadSenderName = settingsModel.ttsReadSenderName;
        this.ttsReadRecipientName = settingsModel.ttsReadRecipientName;

        this.pttVibrateDuringIncomingPtt = settingsModel.pttVibrateDuringIncomingPtt;

        this.pttSoundIndicationOnOut = settingsModel.pttSoundIndicationOnOut;

        this.cancelPttRequestSound = settingsModel.cancelPttRequestSound;

        this.pttEarphonesLockButton = settingsModel.pttEarphonesLockButton;

        // Location settings are copied in two places: the flag and method here, and the accuracy
        // level further down.
        this.useLocation = settingsModel.useLocation;
        this.userLocationMethod = settingsModel.userLocationMethod;


        this.latchedCallingPosition = settingsModel.latchedCallingPosition;


        this.chatNotifications = settingsModel.chatNotifications;
        this.pttPtvNotifications = settingsModel.pttPtvNotifications;


        this.pttOnVolumeButtons = settingsModel.pttOnVolumeButtons;
        this.coordinatesType = settingsModel.coordinatesType;
        this.floatingButtonStatus = settingsModel.floatingButtonStatus;
        this.homepageButtonType = settingsModel.homepageButtonType;
        this.isSwitchSosButtonToToggleAudioOutput = settingsModel.isSwitchSosButtonToToggleAudioOutput;


        this.partialFocusMode = settingsModel.partialFocusMode;

        this.userChangedPartialFocusMode = settingsModel.userChangedPartialFocusMode;


        this.locationAccuracyLevel = settingsModel.locationAccuracyLevel;


        this.hotSpotScanInterval = settingsModel.hotSpotScanInterval;
        this.hotSpotValidityDefaultTime = settingsModel.hotSpotValidityDefaultTime;



        this.autoPlayOnBluetooth = settingsModel.autoPlayOnBluetooth;

        this.whenBluetoothDisconnects = settingsModel.whenBluetoothDisconnects;

        this.pttDuringCellularCall = settingsModel.pttDuringCellularCall;

        this.lastAudioSource = settingsModel.lastAudioSource;

        this.playToEarpiece = settingsModel.playToEarpiece;

        this.activeSpeakerNotificationTimeout = settingsModel.activeSpeakerNotificationTimeout;

        this.replyModeReturnToDefaultGroupTimeout = settingsModel.replyModeReturnToDefaultGroupTimeout;

        // The raw fields are read rather than the getters, so a source in radio mode still passes
        // on its stored reply contact. The copy's own isRadioMode then decides what the getters
        // show.
        this.defaultReplyContactId = settingsModel.defaultReplyContactId;

        this.defaultReplyContactType = settingsModel.defaultReplyContactType;

        this.recentIsHomepage = settingsModel.recentIsHomepage;

        this.homePageTab = settingsModel.homePageTab;

        this.receiveSosAlerts = settingsModel.receiveSosAlerts;

        this.focusModeContactId = settingsModel.focusModeContactId;

        this.radioGroupId = settingsModel.radioGroupId;

        this.loginByDeviceSyncInterval = settingsModel.loginByDeviceSyncInterval;

        this.logLevel = settingsModel.logLevel;

        this.wssSyncInterval = settingsModel.wssSyncInterval;

        this.applicationVersionsSyncInterval = settingsModel.applicationVersionsSyncInterval;

        this.notifyRecommendedVersionInterval = settingsModel.notifyRecommendedVersionInterval;

        // The whole SIP transport and registrar block carries over, including the short transport
        // port and the string ports as stored.
        this.sipStack = settingsModel.sipStack;
        this.transportPort = settingsModel.transportPort;
        this.useRegistrar = settingsModel.useRegistrar;
        this.verifySipCertificate = settingsModel.verifySipCertificate;
        this.sipTransportType = settingsModel.sipTransportType;
        this.registerDomain = settingsModel.registerDomain;
        this.registerPort = settingsModel.registerPort;
        this.useProxy = settingsModel.useProxy;
        this.proxyPort = settingsModel.proxyPort;
        this.xmppPort = settingsModel.xmppPort;

        this.useVideo = settingsModel.useVideo;
        this.useH264 = settingsModel.useH264;
        this.useH263 = settingsModel.useH263;
        // Not taken from the source. Every copy starts with a new 480 by 704 Size, the same as the
        // field default.
        this.videoSize = new Size(480, 704);


        this.enableBFCP = settingsModel.enableBFCP;
        this.bfcpUseTCP = settingsModel.bfcpUseTCP;
        this.maxBandWidth = settingsModel.maxBandWidth;
        this.videoMode = settingsModel.videoMode;
        this.enableNetSense = settingsModel.enableNetSense;

        this.usePCMA = settingsModel.usePCMA;
        this.usePCMU = settingsModel.usePCMU;
        this.useAMR = settingsModel.useAMR;
        this.useAMR_WB = settingsModel.useAMR_WB;
        this.useOPUS = settingsModel.useOPUS;
        this.useG729 = settingsModel.useG729;
        this.useSpeex_NB = settingsModel.useSpeex_NB;
        this.useSpeex_WB = settingsModel.useSpeex_WB;
        this.useTelephoneEvent = settingsModel.useTelephoneEvent;

        this.enabledRtcpTimeOut = settingsModel.enabledRtcpTimeOut;
        this.rtcpTimeOut = settingsModel.rtcpTimeOut;
        this.enableRtpStatistics = settingsModel.enableRtpStatistics;

        // The primitive messaging flag is copied as is, so the copy's getter is also never null.
        this.enableMessaging = settingsModel.enableMessaging;

        this.sessionTimeout = settingsModel.sessionTimeout;

        this.callLogsCount = settingsModel.callLogsCount;

        this.emergencyCallPriority = settingsModel.emergencyCallPriority;

        // Gets a new NetKeeperSetting built from the source's, rather than sharing the reference.
        // A later setNetKeeperSetting on one instance therefore does not swap the other's.
        this.netKeeperSetting = new NetKeeperSetting(settingsModel.netKeeperSetting);

        this.callsMode = settingsModel.callsMode;

        this.replyMode = settingsModel.replyMode;

        this.sevenSecondsWindow = settingsModel.sevenSecondsWindow;

        this.microphoneLevel = settingsModel.microphoneLevel;

        this.gainVolume = settingsModel.gainVolume;

        this.rejectCellularWhenPttActive = settingsModel.rejectCellularWhenPttActive;

        this.isNotifyOnPttIncomingEndEnabled = settingsModel.isNotifyOnPttIncomingEndEnabled;

        this.enableAttachments = settingsModel.enableAttachments;

        this.keepBluetoothConnectedAfterIdlePeriod = settingsModel.keepBluetoothConnectedAfterIdlePeriod;

        this.offlineIndication = settingsModel.offlineIndication;

        this.lowBatteryIndication = settingsModel.lowBatteryIndication;

        this.preferredAppearanceStyle = settingsModel.preferredAppearanceStyle;

        this.repeatOfflineAlert = settingsModel.repeatOfflineAlert;

        // Radio mode carries over, so the copy's reply-contact getters give the same answers as
        // the source's at the moment of copying.
        this.isRadioMode = settingsModel.isRadioMode;

        this.chatRingtoneType = settingsModel.chatRingtoneType;
        this.taskRingtoneType = settingsModel.taskRingtoneType;
        this.criticalRingtoneType = settingsModel.criticalRingtoneType;

        // Uris are shared by reference. android.net.Uri is immutable, so neither instance can
        // change the other's ringtone through them.
        this.chatRingtoneUri = settingsModel.chatRingtoneUri;
        this.taskRingtoneUri = settingsModel.taskRingtoneUri;
        this.criticalRingtoneUri = settingsModel.criticalRingtoneUri;

        this.chatVibrate = settingsModel.chatVibrate;
        this.speakerAlertEvenInEarpieceMode = settingsModel.speakerAlertEvenInEarpieceMode;
        this.taskVibrate = settingsModel.taskVibrate;
        this.criticalVibrate = settingsModel.criticalVibrate;
    }

    /**
     * Every field keeps its declared default. organizationUrls is bound to the shared instance,
     * and the fields without initializers start at 0 or null.
     */
    public SettingsModel() {

    }
}
