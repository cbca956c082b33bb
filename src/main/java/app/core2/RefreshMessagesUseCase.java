package app.core2;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.PttState;
import com.pelberen.sdk.models.sip.Call;

import org.slf4j.LoggerFactory;

/**
 * Writes call and PTT statistics to the "Statistics" log (uploaded with the SDK logs) when the
 * organization asks for statistics.
 */
public final class RefreshMessagesUseCase {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("Statistics");

    private RefreshMessagesUseCase() {
    }

    public static void reportCallStats(Call call) {
        if (call == null) {
            return;
        }
        Logger.logInfo(LOG, String.format("CALL | Call ID = %s, State = %s, Media = %s, Outgoing = %s, Conference = %s, Duration = %d",
                call.getCallId(), call.getCallState(), call.getMediaType(), call.isOutGoing(), call.isConference(), call.getDuration()));
    }

    public static void reportPttStats(Call call, PttState pttState) {
        if (call == null) {
            return;
        }
        Logger.logInfo(LOG, String.format("PTT | Call ID = %s, PTT State = %s, Media = %s",
                call.getCallId(), pttState, call.getMediaType()));
    }
}
