package com.pelberen.sdk.models.presence;

/**
 * A presence received from a group member (a room occupant), batched before it is posted.
 */
public class GroupMemberPresenceUpdate {
    private final String memberId;
    private final String resource;
    private final Presence presence;

    public GroupMemberPresenceUpdate(String memberId, String resource, Presence presence) {
        this.memberId = memberId;
        this.resource = resource;
        this.presence = presence;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getResource() {
        return resource;
    }

    public Presence getPresence() {
        return presence;
    }
}
