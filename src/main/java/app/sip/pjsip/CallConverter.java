package app.sip.pjsip;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.CallState;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.services.sip.pj.models.LogLevel;
import com.pelberen.sdk.services.sip.pj.models.SipCall;

import org.pjsip.pjsua2.CallInfo;
import org.slf4j.LoggerFactory;

import app.helpers.SipUri;

/**
 * Converts pjsua2 objects to the SDK's models.
 */
final class CallConverter {
    private static final org.slf4j.Logger log = LoggerFactory.getLogger("CallConverter");

    private CallConverter() {
    }

    /**
     * The SDK call for a pjsua2 call, keyed by the pjsua call id; null when its info cannot be
     * read.
     */
    static Call convert(SipCall sipCall) {
        CallInfo info;
        try {
            info = sipCall.getInfo();
        } catch (Exception e) {
            Logger.logWarnWithThrowable(log, "convert(): no call info", e);
            return null;
        }
        if (info == null) {
            return null;
        }

        Call call = new Call();
        call.setCallId(Integer.toString(sipCall.getId()));
        call.setCallState(toCallState(info.getState()));
        call.setOutGoing(info.getRole() == 0);
        call.setConference(sipCall.isConference());
        call.setMultiSpeakerConferenceCall(sipCall.isMultiSpeakerConferenceCall());
        call.setRemoteContact(info.getRemoteContact());
        call.setRemoteID(SipUri.normalizeUser(SipUri.getAddressPart(info.getRemoteUri()), true, true));
        call.setRemoteDisplayName(SipUri.getDisplayName(info.getRemoteUri()));
        call.setReason(info.getLastReason());
        call.setMediaType(MediaInfoLookup.findVideoMediaInfo(sipCall) != null ? MediaType.Video : MediaType.Audio);
        return call;
    }

    /**
     * pjsip_inv_state: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed,
     * 6 disconnected.
     */
    static CallState toCallState(int invState) {
        switch (invState) {
            case 1:
                return CallState.Inviting;
            case 2:
                return CallState.Incoming;
            case 3:
            case 4:
                return CallState.Connecting;
            case 5:
                return CallState.Connected;
            case 6:
                return CallState.Disconnected;
            default:
                return CallState.None;
        }
    }

    static LogLevel toPjLogLevel(Logger.LogLevel level) {
        if (level == null) {
            return LogLevel.INFO;
        }
        switch (level) {
            case VERBOSE:
                return LogLevel.ALL;
            case DEBUG:
                return LogLevel.DEBUG;
            case INFO:
                return LogLevel.INFO;
            case WARNING:
                return LogLevel.WARNING;
            case ERROR:
                return LogLevel.ERROR;
            default:
                return LogLevel.NONE;
        }
    }
}
