/*
 * A PRE_ARRANGED CallHandler that marks both itself and its call as a conference. Both
 * constructors turn off the no-activity feature and flag a non-null call. makeCall uses the
 * conference id as the contact and passes true plus call extensions built from that id to the base
 * makeCall. It then flags the resulting call and reports statistics when the settings ask for it.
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
/// Represents a pre-arranged conference call.
/// </summary>
public class ConferenceCallHandler extends CallHandler {


    public ConferenceCallHandler(Context context, PttAcceptor pttAcceptor, SipService sipService,
                                 SipEventLogger callLogger, Call call) {
        super(context, pttAcceptor, sipService, callLogger, call, CallHandlerType.PRE_ARRANGED);
        setNoActivityEnabled(false);
        // A null call is accepted here; in that case only the handler's own conference flag is
        // set.
        conference = true;
        if (call != null)
            call.setConference(true);
    }

    public ConferenceCallHandler(Context context,
                                 PttAcceptor pttAcceptor,
                                 SipService sipService,
                                 SipEventLogger callLogger,
                                 Call call,
                                 boolean registeredForCallState,
                                 boolean speakerMode) {
        super(context, pttAcceptor, sipService, callLogger, call, registeredForCallState, speakerMode,  CallHandlerType.PRE_ARRANGED);
        setNoActivityEnabled(false);
        conference = true;
        if (call != null)
            call.setConference(true);
    }

    @Override
    public Call makeCall(final String level, final String conferenceId, MediaType mediaType, int priority, boolean camera) {
        contactId = conferenceId;
        // The result replaces the call field even when it is null, so a failed attempt leaves no
        // call stored.
        call = makeCall(level, mediaType, priority, true, camera, createCallExtensions(conferenceId), null);

        if (call == null) {
            return null;
        }

        call.setConference(true);
        // Reporting happens only for a call that was actually created, after it has been flagged
        // as a conference.
        if (settingsModel.isReportStatistics())
            CallStatisticsReporter.report(call);

        return call;
    }
}
