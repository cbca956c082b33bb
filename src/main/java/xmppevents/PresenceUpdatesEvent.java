package xmppevents;

import com.pelberen.sdk.models.presence.Presence;
import java.util.Map;

/**
 * Presences of contacts by contact id.
 */
public class PresenceUpdatesEvent {
    public final Map<String, Presence> presences;

    public PresenceUpdatesEvent(Map<String, Presence> presences) {
        this.presences = presences;
    }

    public Map<String, Presence> getPresences() {
        return presences;
    }
}
