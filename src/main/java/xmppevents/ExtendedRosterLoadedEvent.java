package xmppevents;

import com.pelberen.sdk.models.userProfile.UserExtendedData;
import java.util.Map;

/**
 * The extended roster was loaded: extra user data by user id.
 */
public class ExtendedRosterLoadedEvent {
    public final Map<String, UserExtendedData> extendedUsers;

    public ExtendedRosterLoadedEvent(Map<String, UserExtendedData> extendedUsers) {
        this.extendedUsers = extendedUsers;
    }

    public Map<String, UserExtendedData> getExtendedUsers() {
        return extendedUsers;
    }
}
