/*
 * A PRE_ARRANGED conference CallHandler that also carries a multi-speaker flag. Unlike
 * ConferenceCallHandler, it leaves the no-activity setting as the base sets it. The five-argument
 * constructor never assigns multiSpeakerCall, so that field keeps the base's value. The
 * eight-argument constructor sets the flag and copies it onto a non-null call.
 */
package app.calls;

import android.content.Context;

import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.services.voipService.CallHandlerType;

import app.core2.CallStatisticsReporter;
import app.sip.SipEventLogger;
import app.sip.SipService;

/// <summary>
/// Represents a pre-arranged conference call that may allow multiple speakers.
/// </summary>
public class MultiSpeakerConferenceCallHandler extends CallHandler {

    public MultiSpeakerConferenceCallHandler(Context context, PttAcceptor pttAcceptor, SipService sipService, SipEventLogger callLogger, Call call) {
        super(context, pttAcceptor, sipService, callLogger, call, CallHandlerType.PRE_ARRANGED);
        conference = true;
        if (call != null) {
            call.setConference(true);
        }
    }

    public MultiSpeakerConferenceCallHandler(Context context,
                                             PttAcceptor pttAcceptor,
                                             SipService sipService,
                                             SipEventLogger callLogger,
                                             Call call,
                                             boolean registeredForCallState,
                                             boolean speakerMode,
                                             boolean multiSpeakerCall){
        super(context, pttAcceptor, sipService, callLogger, call, registeredForCallState, speakerMode,  CallHandlerType.PRE_ARRANGED);
        conference = true;
        // Set after super returns, so anything the base constructor does cannot see this value
        // yet.
        this.multiSpeakerCall = multiSpeakerCall;
        if (call != null) {
            call.setConference(true);
            call.setMultiSpeakerConferenceCall(multiSpeakerCall);
        }

    }

    @Override
    public Call makeCall(String level, String conferenceId, MediaType mediaType, int priority, boolean camera) {
        if(conferenceId != null){
            // The stored contact drops every "_vid" occurrence, for example "conf12_vid" becomes
            // "conf12". The call extensions below are still built from the unmodified id. A null
            // id leaves contactId unchanged.
            contactId = conferenceId.replace("_vid", "");
        }
        call = makeCall(level, mediaType, priority, true, camera, createCallExtensions(conferenceId), null);
        // On failure the call field has already been set to null, and null is returned without
        // flagging or reporting.
        if (call == null) return null;
            
        call.setConference(true);
        // Copies the handler's flag onto each new call, so the flag given at construction applies
        // to every call this handler places.
        call.setMultiSpeakerConferenceCall(multiSpeakerCall);

        if (settingsModel.isReportStatistics())
            CallStatisticsReporter.report(call);

        return call;
    }
}
