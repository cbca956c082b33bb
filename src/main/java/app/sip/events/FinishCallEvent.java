package app.sip.events;

/**
 * Asks the call handlers to finish their call normally.
 */
public class FinishCallEvent {
}
