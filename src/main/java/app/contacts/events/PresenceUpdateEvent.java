package app.contacts.events;

import com.pelberen.sdk.models.UserPresenceUpdateModel;
import java.util.Map;

/**
 * Presence changes of users, by user id.
 */
public class PresenceUpdateEvent {
    public final Map<String, UserPresenceUpdateModel> updates;

    public PresenceUpdateEvent(Map<String, UserPresenceUpdateModel> updates) {
        this.updates = updates;
    }

    public Map<String, UserPresenceUpdateModel> getUpdates() {
        return updates;
    }

    @Override
    public String toString() {
        return "PresenceUpdateEvent{" + "updates=" + updates + "}";
    }
}
