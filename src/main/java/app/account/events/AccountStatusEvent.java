package app.account.events;

/**
 * The status of the user's account changed.
 */
public class AccountStatusEvent {
}
