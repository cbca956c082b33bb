package app.sip.events;

/**
 * A DTMF digit (or PTT message) received on a call.
 */
public class DtmfEvent {
    public final String callId;
    public final String dtmf;

    public DtmfEvent(String callId, String dtmf) {
        this.callId = callId;
        this.dtmf = dtmf;
    }

    public String getCallId() {
        return callId;
    }

    public String getDtmf() {
        return dtmf;
    }

    @Override
    public String toString() {
        return "DtmfEvent{" + "callId=" + callId + ", " + "dtmf=" + dtmf + "}";
    }
}
