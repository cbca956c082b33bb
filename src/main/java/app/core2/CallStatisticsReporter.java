package app.core2;

import com.pelberen.sdk.models.sip.Call;

/**
 * Statistics of conference calls, written like those of the other calls.
 */
public final class CallStatisticsReporter {
    private CallStatisticsReporter() {
    }

    public static void report(Call call) {
        RefreshMessagesUseCase.reportCallStats(call);
    }
}
