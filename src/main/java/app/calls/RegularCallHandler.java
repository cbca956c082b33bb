/*
 * A REGULAR-type CallHandler for one-to-one calls. Both constructors only forward their arguments
 * to the base with that type and set no conference flag.
 */
package app.calls;

import android.content.Context;

import com.pelberen.sdk.models.sip.Call;
import com.pelberen.sdk.models.sip.MediaType;
import com.pelberen.sdk.services.voipService.CallHandlerType;

import app.sip.SipEventLogger;
import app.sip.SipService;

/// <summary>
/// Represents regular call.
/// </summary>
public class RegularCallHandler extends CallHandler {

    public RegularCallHandler(Context context, PttAcceptor pttAcceptor, SipService sipService, SipEventLogger callLogger, Call call) {
        super(context, pttAcceptor, sipService, callLogger, call, CallHandlerType.REGULAR);
    }

    public RegularCallHandler(Context context,
                              PttAcceptor pttAcceptor,
                              SipService sipService,
                              SipEventLogger callLogger,
                              Call call,
                              boolean registeredForCallState,
                              boolean speakerMode) {
        super(context, pttAcceptor, sipService, callLogger, call, registeredForCallState, speakerMode,  CallHandlerType.REGULAR);
    }

    @Override
    public Call makeCall(String level, String videoMember, MediaType mediaType, int priority, boolean camera) {
        // The second argument becomes the contact id. The base makeCall receives false where the
        // conference handlers pass true, and null for both trailing arguments. No statistics are
        // reported here.
        contactId = videoMember;
        // Whatever comes back, null included, replaces the stored call and is returned as is.
        call = makeCall(level, mediaType, priority, false, camera, null, null);
        return call;
    }
}
