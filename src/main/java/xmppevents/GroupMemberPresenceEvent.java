package xmppevents;

import com.pelberen.sdk.models.presence.GroupMemberPresenceUpdate;
import java.util.List;

/**
 * Presences received from group members, batched.
 */
public class GroupMemberPresenceEvent {
    public final List<GroupMemberPresenceUpdate> updates;

    public GroupMemberPresenceEvent(List<GroupMemberPresenceUpdate> updates) {
        this.updates = updates;
    }

    public List<GroupMemberPresenceUpdate> getUpdates() {
        return updates;
    }
}
