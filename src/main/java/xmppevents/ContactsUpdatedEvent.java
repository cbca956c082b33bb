package xmppevents;

import com.pelberen.sdk.models.contacts.Contact;
import java.util.List;

/**
 * Contacts whose details changed on the server.
 */
public class ContactsUpdatedEvent {
    public final List<Contact> contacts;

    public ContactsUpdatedEvent(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Contact> getContacts() {
        return contacts;
    }
}
