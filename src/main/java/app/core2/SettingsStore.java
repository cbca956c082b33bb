package app.core2;

import android.text.TextUtils;

import com.pelberen.sdk.models.AccountSettings;
import com.pelberen.sdk.models.SettingsModel;

import app.helpers.EventBusRegistry;

import settings.AccountSettingsChangedEvent;
import settings.SettingsChangedEvent;

public class SettingsStore {

    private SettingsModel settingsModel = new SettingsModel();
    private AccountSettings accountSettings = new AccountSettings();
    private boolean initialized = false;

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public SettingsModel getSettingsModel() {
        return settingsModel;
    }

    public void updateSettings(SettingsModel settingsModel) {
        SettingsModel oldSettings = this.settingsModel;
        this.settingsModel = new SettingsModel(settingsModel);
        // The third argument is true only on the first update, so listeners can tell the initial
        // load from a later change.
        EventBusRegistry.getDefaultBus().postSticky(new SettingsChangedEvent(oldSettings, this.settingsModel, !initialized));
        initialized = true;
    }

    /**
     * Update user display name and priority
     */
    public void updateDisplayNameAndPriority(String displayName, int priority) {
        // TextUtils.equals treats two nulls as equal, so no event is published when neither value
        // changed.
        if (!TextUtils.equals(displayName, accountSettings.getDisplayName()) || priority != accountSettings.getPriority()) {
            // A new instance is built instead of mutating the current one, so the old settings
            // carried by the event keep their previous values.
            AccountSettings oldSettings = accountSettings;
            accountSettings = new AccountSettings(oldSettings);
            accountSettings.setDisplayName(displayName);
            accountSettings.setPriority(priority);
            EventBusRegistry.getDefaultBus().postSticky(new AccountSettingsChangedEvent(oldSettings, accountSettings));
        }
    }

    /**
     * Update user credentials
     */
    public void updateAccountCredentials(String orgId, String userId, String password, String username, String apiKey, String mapboxPass, String shortToken, String xmppPassword) {
        // Mutates the current instance in place and publishes the change. The user name is taken
        // from userId and the display name from username.
        AccountSettings oldSettings = new AccountSettings(accountSettings);
        accountSettings.setOrgId(orgId);
        accountSettings.setUserId(userId);
        accountSettings.setUserName(userId);
        accountSettings.setPassword(password);
        accountSettings.setDisplayName(username);
        accountSettings.setAccessToken(apiKey);
        accountSettings.setMapboxToken(mapboxPass);
        accountSettings.setShortToken(shortToken);
        accountSettings.setXmppPassword(xmppPassword);
        // The signed-in account is published like the other changes: call handlers and the contacts service learn the
        // user only from this event, which the profile's name and priority alone need not send.
        EventBusRegistry.getDefaultBus().postSticky(new AccountSettingsChangedEvent(oldSettings, accountSettings));
    }
}
