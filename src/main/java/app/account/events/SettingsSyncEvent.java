package app.account.events;

import com.pelberen.sdk.models.chat.SettingsSyncModel;

/**
 * Settings received from the server that the app applies.
 */
public class SettingsSyncEvent {
    public final SettingsSyncModel settings;

    public SettingsSyncEvent(SettingsSyncModel settings) {
        this.settings = settings;
    }

    public SettingsSyncModel getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return "SettingsSyncEvent{" + "settings=" + settings + "}";
    }
}
