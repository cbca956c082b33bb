package app.core2;

import com.pelberen.sdk.common.logging.Logger;
import com.pelberen.sdk.models.chat.ChatConversationMessageState;

import org.slf4j.LoggerFactory;

/**
 * Writes chat message statistics to the "Statistics" log (uploaded with the SDK logs) when the
 * organization asks for statistics.
 */
public final class StatisticsReporter {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger("Statistics");

    private StatisticsReporter() {
    }

    public static void reportChatMessage(boolean incoming, ChatConversationMessageState state) {
        Logger.logInfo(LOG, String.format("CHAT | Direction = %s, State = %s",
                incoming ? "incoming" : "outgoing", state != null ? state.name() : "N/A"));
    }
}
