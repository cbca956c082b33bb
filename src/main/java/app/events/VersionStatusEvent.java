package app.events;

import com.pelberen.sdk.models.VersionStatus;

/**
 * Whether this app version is up to date, deprecated or blocked.
 */
public class VersionStatusEvent {
    public final VersionStatus status;

    public VersionStatusEvent(VersionStatus status) {
        this.status = status;
    }

    public VersionStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "VersionStatusEvent{" + "status=" + status + "}";
    }
}
