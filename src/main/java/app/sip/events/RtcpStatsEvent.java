package app.sip.events;

import org.pjsip.pjsua2.StreamStat;

/**
 * RTCP statistics received for a call.
 */
public class RtcpStatsEvent {
    /** The call id. */
    public final String call;
    public final StreamStat stats;

    public RtcpStatsEvent(String call, StreamStat stats) {
        this.call = call;
        this.stats = stats;
    }

    public String getCall() {
        return call;
    }

    public StreamStat getStats() {
        return stats;
    }

    @Override
    public String toString() {
        return "RtcpStatsEvent{" + "call=" + call + ", " + "stats=" + stats + "}";
    }
}
