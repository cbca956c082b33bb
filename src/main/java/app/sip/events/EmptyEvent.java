package app.sip.events;

/**
 * Posted on the SIP bus with no content; subscribers only learn that it happened.
 */
public class EmptyEvent {
}
