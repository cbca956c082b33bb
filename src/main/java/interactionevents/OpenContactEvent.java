package interactionevents;

/**
 * An interaction asked to open a contact.
 */
public class OpenContactEvent {
    public final String contactId;

    public OpenContactEvent(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }
}
