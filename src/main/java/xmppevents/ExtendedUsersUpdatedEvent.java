package xmppevents;

import com.pelberen.sdk.models.userProfile.UserExtendedData;
import java.util.ArrayList;

/**
 * Extra user data that changed.
 */
public class ExtendedUsersUpdatedEvent {
    public final ArrayList<UserExtendedData> extendedUsers;

    public ExtendedUsersUpdatedEvent(ArrayList<UserExtendedData> extendedUsers) {
        this.extendedUsers = extendedUsers;
    }

    public ArrayList<UserExtendedData> getExtendedUsers() {
        return extendedUsers;
    }
}
