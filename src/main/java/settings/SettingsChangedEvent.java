package settings;

import com.pelberen.sdk.models.SettingsModel;

/**
 * The settings model changed; posted sticky with the old and the new settings.
 */
public class SettingsChangedEvent {
    public final SettingsModel oldSettings;
    public final SettingsModel newSettings;
    /** True for the first settings of a session, which are not synced back. */
    public final boolean skipSync;

    public SettingsChangedEvent(SettingsModel oldSettings, SettingsModel newSettings, boolean skipSync) {
        this.oldSettings = oldSettings;
        this.newSettings = newSettings;
        this.skipSync = skipSync;
    }

    public SettingsModel getOldSettings() {
        return oldSettings;
    }

    public SettingsModel getNewSettings() {
        return newSettings;
    }

    public boolean isSkipSync() {
        return skipSync;
    }

    /** The same as getOldSettings(). */
    public SettingsModel getPreviousSettings() {
        return oldSettings;
    }

    /** The same as getNewSettings(). */
    public SettingsModel getSettings() {
        return newSettings;
    }

    @Override
    public String toString() {
        return "SettingsChangedEvent{" + "oldSettings=" + oldSettings + ", " + "newSettings=" + newSettings + ", " + "skipSync=" + skipSync + "}";
    }
}
