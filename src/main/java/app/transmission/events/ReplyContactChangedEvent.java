package app.transmission.events;

import com.pelberen.sdk.models.contacts.Contact;

/**
 * The contact that PTT replies to changed; null when there is none.
 */
public class ReplyContactChangedEvent {
    public final Contact contact;

    public ReplyContactChangedEvent(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    @Override
    public String toString() {
        return "ReplyContactChangedEvent{" + "contact=" + contact + "}";
    }
}
