package app.contacts.events;

/**
 * The state of a contact changed.
 */
public class ContactStateEvent {
}
