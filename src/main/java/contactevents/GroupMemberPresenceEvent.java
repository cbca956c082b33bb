package contactevents;

import com.pelberen.sdk.models.presence.GroupMemberPresenceUpdate;
import java.util.List;

/**
 * Presences of group members that are not contacts of the user.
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
