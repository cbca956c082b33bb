package events;

import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

/**
 * The user settings published on the XMPP server changed.
 */
public class XmppSettingsEvent {
    public final UserSettingsExtensionElement settingsElement;

    public XmppSettingsEvent(UserSettingsExtensionElement settingsElement) {
        this.settingsElement = settingsElement;
    }

    public UserSettingsExtensionElement getSettingsElement() {
        return settingsElement;
    }

    @Override
    public String toString() {
        return "XmppSettingsEvent{" + "settingsElement=" + settingsElement + "}";
    }
}
