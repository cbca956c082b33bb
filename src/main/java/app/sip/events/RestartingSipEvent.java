package app.sip.events;

/**
 * The SIP stack is restarting: every session is hung up.
 */
public class RestartingSipEvent {
}
