package settings;

import com.pelberen.sdk.models.AccountSettings;

/**
 * The account settings changed; posted with the old and the new settings.
 */
public class AccountSettingsChangedEvent {
    public final AccountSettings oldSettings;
    public final AccountSettings accountSettings;

    public AccountSettingsChangedEvent(AccountSettings oldSettings, AccountSettings accountSettings) {
        this.oldSettings = oldSettings;
        this.accountSettings = accountSettings;
    }

    public AccountSettings getOldSettings() {
        return oldSettings;
    }

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    /** The same as getAccountSettings(). */
    public AccountSettings getAccount() {
        return accountSettings;
    }

    @Override
    public String toString() {
        return "AccountSettingsChangedEvent{" + "oldSettings=" + oldSettings + ", " + "accountSettings=" + accountSettings + "}";
    }
}
