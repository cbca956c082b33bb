/*
 * Callback for receiving a user-settings extension element along with its bare JID.
 */
package app.core;

import com.pelberen.sdk.services.xmpp.userSettings.UserSettingsExtensionElement;

import org.jxmpp.jid.BareJid;

public interface UserSettingsListener {
    void onUserSettingsUpdated(BareJid jid, UserSettingsExtensionElement settingsElem);
}
