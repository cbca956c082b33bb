package app.sip.events;

/**
 * Asks the SIP service to renew its registration.
 */
public class RefreshRegistrationEvent {
}
