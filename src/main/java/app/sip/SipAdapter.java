/*
 * Sets out what a SIP stack backend must provide: start-up and shutdown, registration, creating,
 * answering, updating and ending calls, media and mute control, settings application and message
 * sending. Calls are addressed by string call IDs. SipService creates and holds one implementation
 * and forwards its public calls here after checking that the adapter exists. initialize reports
 * through its boolean whether the backend can be used at all.
 */
package app.sip;

import android.content.Context;
import android.view.TextureView;

import com.pelberen.sdk.models.AccountSettings;
import com.pelberen.sdk.models.SettingsModel;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallExtensionsMap;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.models.sip.RegisterState;

public interface SipAdapter
{
    boolean initialize(Context context);
    void stop();
    String getRegistrationId();
    String getCallInfo(String callId, String key);
    boolean sendMessage(String destinationUri, String message);
    RegisterState getRegisterState();
    Call createCall(String callId, MediaType mediaType, boolean reInvite, CallExtensionsMap callExtensions, CallExtensionsMap rtcOfferExtensions, boolean requestRtcCapabilities);
    boolean answerCall(String callId, boolean supportsNoCopyLink, CallExtensionsMap callOfferExtensions, boolean supportsRtmp);
    boolean isCallActive(String callId);
    void setVideoView(String callId, TextureView videoView);
    void updateCall(String callId, CallExtensionsMap callCommandExtensionsMap, int transferTransactionId);
    void endCall(String callId, CallExtensionsMap callExtensions, boolean requestRtcCapabilities);
    void applySettings(SettingsModel settings, AccountSettings accountSettings);
    void setMicMuted(String callId, boolean mute);
    void unregister();
    /**
     * SipService.refreshRegistration forwards its argument here; a false result makes it clear its
     * in-progress flag so a later attempt can run.
     */
    boolean sendRegister(boolean refreshing);
    boolean startTransmitter(String callId, MediaType senderMediaType, boolean local);
    boolean stopTransmitter(String callId, MediaType senderMediaType);
    boolean muteCall(String callId, boolean mute);
    void disconnect();

}
