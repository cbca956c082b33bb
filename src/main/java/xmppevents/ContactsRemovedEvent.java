package xmppevents;

import java.util.ArrayList;

/**
 * Ids of contacts removed from the roster.
 */
public class ContactsRemovedEvent {
    public final ArrayList<String> contactIds;

    public ContactsRemovedEvent(ArrayList<String> contactIds) {
        this.contactIds = contactIds;
    }

    public ArrayList<String> getContactIds() {
        return contactIds;
    }
}
