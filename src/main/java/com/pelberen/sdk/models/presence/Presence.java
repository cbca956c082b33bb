/*
 * Tracks a user's connection state (PresenceType), an XMPP availability (Show) and a set of
 * PresenceStatus flags, and answers questions about them. getTagsFromPresenceStatuses and
 * setPresenceStatusesFromTags convert between the flag set and TagItem lists. equals and hashCode
 * use only the type and the status set, so availability and timestamp play no part in equality,
 * and copy carries over only those same two fields. getUserUiPresence combines type and
 * availability into the type shown to the user.
 */
package com.pelberen.sdk.models.presence;

import com.pelberen.sdk.services.xmpp.Show;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Holds the presence type, the jabber availability (show) and a collection of presence statuses.
 */
public class Presence {
    private PresenceType presenceType = PresenceType.Disconnected;
    private Show availability = Show.unavailable;
    /**
     * A HashSet, so adding a status equal to one already present changes nothing; the two setters
     * replace the whole set.
     */
    private HashSet<PresenceStatus> presenceStatuses = new HashSet<>();
    private long timestamp;

    public void addPresenceStatus(PresenceStatus status) {
        presenceStatuses.add(status);
    }

    public void addPresenceStatuses(Collection<PresenceStatus> statuses) {
        presenceStatuses.addAll(statuses);
    }

    public boolean checkPresenceStatus(PresenceStatus status) {
        return presenceStatuses.contains(status);
    }

    /**
     * Builds a new set holding the same status objects, so later adds or removes on either
     * presence don't affect the other; availability and timestamp keep their defaults
     * (unavailable, 0) in the copy.
     */
    public Presence copy() {
        Presence presence = new Presence();
        presence.setPresenceType(this.presenceType);
        HashSet<PresenceStatus> newStatuses = new HashSet<>(this.presenceStatuses);
        presence.setPresenceStatuses(
            newStatuses);
        return presence;
    }

    @Override
    public boolean equals(Object o) {
        // Two presences count as equal when their hashCode values match, which ties equality to
        // presenceType and the status set only.
        return o instanceof Presence && hashCode() == o.hashCode();
    }

    public Show getAvailability() {
        return availability;
    }

    public HashSet<PresenceStatus> getPresenceStatuses() {
        return presenceStatuses;
    }

    public PresenceType getPresenceType() {
        return presenceType;
    }

    /**
     * Each status becomes a TagItem with active 1, its start time as timestamp, its duration as
     * timer and its description as value; the list order follows HashSet iteration and is not
     * fixed.
     */
    public List<TagItem> getTagsFromPresenceStatuses() {
        List<TagItem> statuses = new ArrayList<>();
        for (PresenceStatus item : presenceStatuses) {
            statuses.add(new TagItem(item.getId(), item.getStartTime(), 1, item.getDuration(),
                item.getRefID(), item.getDescription()));
        }
        return statuses;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * map the jabber presence to WB presences
     */
    public PresenceType getUserUiPresence() {
        // Only Disconnected looks at availability: xa maps to Away, dnd to Dnd and anything else
        // stays Disconnected, while the other three types map to themselves.
        switch (this.presenceType) {
            case Connected:
                return PresenceType.Connected;
            case Dnd:
                return PresenceType.Dnd;
            case Away:
                return PresenceType.Away;
            case Disconnected:
                if (availability == Show.xa) {
                    return PresenceType.Away;
                }
                if (availability == Show.dnd) {
                    return PresenceType.Dnd;
                }
                return PresenceType.Disconnected;
        }
        // Reached only for a type not covered by the cases above.
        return PresenceType.Disconnected;
    }

    @Override
    public int hashCode() {
        // A HashSet's hash is the sum of its element hashes, so this value does not depend on
        // iteration order.
        return new HashCodeBuilder().append(presenceType).append(presenceStatuses).hashCode();
    }

    public boolean isAway() {
        return this.presenceType == PresenceType.Away;
    }

    /**
     * True for every type except Disconnected, so Away and Dnd both count as connected here;
     * isOnlineForPTT excludes Dnd.
     */
    public boolean isConnected() {
        return this.presenceType != PresenceType.Disconnected;
    }

    public boolean isDND() {
        return this.presenceType == PresenceType.Dnd;
    }

    public boolean isDisconnected() {
        return this.presenceType == PresenceType.Disconnected;
    }

    public boolean isEmergency() {
        return checkPresenceStatus(PresenceStatus.emergency) || checkPresenceStatus(
            PresenceStatus.emergencyManDown);
    }

    public boolean isEmergencyManDown() {
        return checkPresenceStatus(PresenceStatus.emergencyManDown);
    }

    public boolean isEmergencyOrSafeWorker() {
        return isEmergency() || isSafeWorker();
    }

    public boolean isEmergencySos() {
        return checkPresenceStatus(PresenceStatus.emergency);
    }

    public boolean isLowBattery() {
        return checkPresenceStatus(PresenceStatus.lowBattery);
    }

    public boolean isLowSignal() {
        return checkPresenceStatus(PresenceStatus.lowSignal);
    }

    public boolean isNOSignal() {
        return checkPresenceStatus(PresenceStatus.noSignal);
    }

    public boolean isOnlineForPTT() {
        return this.presenceType == PresenceType.Connected
            || this.presenceType == PresenceType.Away;
    }

    /**
     * Returns true as soon as any status is outside the five battery, signal and emergency flags;
     * an empty set, or one holding only those five, gives false. For example, {lowBattery} gives
     * false, but {lowBattery} plus any other status gives true.
     */
    public boolean isSafeWorker() {
        for (PresenceStatus status : presenceStatuses) {
            if (!status.equals(PresenceStatus.lowBattery) && !status.equals(
                PresenceStatus.lowSignal) && !status.equals(PresenceStatus.noSignal) && !status.equals(
                PresenceStatus.emergency) && !status.equals(PresenceStatus.emergencyManDown)) {
                return true;
            }
        }
        return false;
    }

    public void removePresenceStatus(PresenceStatus status) {
        presenceStatuses.remove(status);
    }

    public void setAvailability(Show availability) {
        this.availability = availability;
    }

    /**
     * Stores the given set itself, so later changes by the caller show up here; copy depends on
     * passing in a freshly built set.
     */
    public void setPresenceStatuses(HashSet<PresenceStatus> presenceStatuses) {
        this.presenceStatuses = presenceStatuses;
    }

    /**
     * Builds a fresh set and replaces the old one, so a null list clears all statuses. Each tag's
     * id, value, timer, timestamp and ref id are passed to the PresenceStatus constructor in that
     * order, and the tag's active flag is not read.
     */
    public void setPresenceStatusesFromTags(List<TagItem> tagItems) {
        HashSet<PresenceStatus> statuses = new HashSet<>();
        if (tagItems != null) {
            for (TagItem item : tagItems) {
                statuses.add(new PresenceStatus(item.getId(), item.getValue(), item.getTimer(),
                    item.getTimestamp(), item.getRefID()));
            }
        }
        this.presenceStatuses = statuses;
    }

    public void setPresenceType(PresenceType presenceType) {
        this.presenceType = presenceType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
