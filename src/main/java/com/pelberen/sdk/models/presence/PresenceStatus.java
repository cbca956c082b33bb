package com.pelberen.sdk.models.presence;

import java.util.Objects;

/**
 * A status tag carried in a presence (emergency, low battery, ...). Two statuses are equal when
 * their ids are equal, so a set holds each id once.
 */
public class PresenceStatus {
    public static final PresenceStatus emergency = new PresenceStatus("emergency");
    public static final PresenceStatus emergencyManDown = new PresenceStatus("emergencyManDown");
    public static final PresenceStatus lowBattery = new PresenceStatus("lowBattery");
    public static final PresenceStatus lowSignal = new PresenceStatus("lowSignal");
    public static final PresenceStatus noSignal = new PresenceStatus("noSignal");

    private static final PresenceStatus[] KNOWN = {emergency, emergencyManDown, lowBattery, lowSignal, noSignal};

    private final String id;
    private long startTime;
    private long duration;
    private String refID;
    private String description;

    public PresenceStatus(String id) {
        this.id = id;
    }

    public PresenceStatus(String id, String description, long duration, long startTime, String refID) {
        this.id = id;
        this.startTime = startTime;
        this.duration = duration;
        this.refID = refID;
        this.description = description;
    }

    /**
     * The known status with this id, or a new status for an id that is not one of them.
     */
    public static PresenceStatus getPresenceStatus(String id) {
        String trimmed = id == null ? "" : id.trim();
        for (PresenceStatus status : KNOWN) {
            if (status.id.equals(trimmed))
                return status;
        }
        return new PresenceStatus(trimmed);
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getRefID() {
        return refID;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PresenceStatus)) return false;
        return Objects.equals(id, ((PresenceStatus) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
