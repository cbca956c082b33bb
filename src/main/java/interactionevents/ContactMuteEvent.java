package interactionevents;

/**
 * An interaction muted or unmuted a contact.
 */
public class ContactMuteEvent {
    public final String contactId;
    public final boolean muted;

    public ContactMuteEvent(String contactId, boolean muted) {
        this.contactId = contactId;
        this.muted = muted;
    }

    public String getContactId() {
        return contactId;
    }

    public boolean isMuted() {
        return muted;
    }
}
