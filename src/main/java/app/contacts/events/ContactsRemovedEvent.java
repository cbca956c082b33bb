package app.contacts.events;

import com.pelberen.sdk.models.contacts.Camera;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.User;
import java.util.List;

/**
 * Contacts removed from the roster.
 */
public class ContactsRemovedEvent {
    /** The users. */
    public final List<User> contacts;
    public final List<Group> groups;
    public final List<Camera> cameras;
    /** The same users as contacts. */
    public final List<User> removedContacts;
    /** The same groups as groups. */
    public final List<Group> removedMembers;

    public ContactsRemovedEvent(List<User> contacts, List<Group> groups, List<Camera> cameras) {
        this.contacts = contacts;
        this.groups = groups;
        this.cameras = cameras;
        this.removedContacts = contacts;
        this.removedMembers = groups;
    }

    public List<User> getContacts() {
        return contacts;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public List<User> getRemovedContacts() {
        return removedContacts;
    }

    public List<Group> getRemovedMembers() {
        return removedMembers;
    }

    @Override
    public String toString() {
        return "ContactsRemovedEvent{" + "contacts=" + contacts + ", " + "groups=" + groups + ", " + "cameras=" + cameras + "}";
    }
}
