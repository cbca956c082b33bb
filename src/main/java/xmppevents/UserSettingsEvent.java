package xmppevents;

import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import events.XmppSettingsEvent;

/**
 * The user settings received over XMPP; subscribers of XmppSettingsEvent receive it.
 */
public class UserSettingsEvent extends XmppSettingsEvent {
    public UserSettingsEvent(UserSettingsExtensionElement settingsElement) {
        super(settingsElement);
    }
}
