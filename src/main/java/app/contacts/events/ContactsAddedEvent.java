package app.contacts.events;

import com.pelberen.sdk.models.contacts.Camera;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.User;
import java.util.List;

/**
 * Contacts added to the roster.
 */
public class ContactsAddedEvent {
    public final List<User> users;
    public final List<Group> groups;
    public final List<Camera> cameras;

    public ContactsAddedEvent(List<User> users, List<Group> groups, List<Camera> cameras) {
        this.users = users;
        this.groups = groups;
        this.cameras = cameras;
    }

    public List<User> getUsers() {
        return users;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    @Override
    public String toString() {
        return "ContactsAddedEvent{" + "users=" + users + ", " + "groups=" + groups + ", " + "cameras=" + cameras + "}";
    }
}
