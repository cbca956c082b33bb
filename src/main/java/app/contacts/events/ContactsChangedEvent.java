package app.contacts.events;

import java.util.Collection;

/**
 * The ids of contacts whose details changed.
 */
public class ContactsChangedEvent {
    public final Collection<String> contactIds;
    /** The same ids as contactIds. */
    public final Collection<String> contacts;

    public ContactsChangedEvent(Collection<String> contactIds) {
        this.contactIds = contactIds;
        this.contacts = contactIds;
    }

    public Collection<String> getContactIds() {
        return contactIds;
    }

    public Collection<String> getContacts() {
        return contacts;
    }

    @Override
    public String toString() {
        return "ContactsChangedEvent{" + "contactIds=" + contactIds + "}";
    }
}
