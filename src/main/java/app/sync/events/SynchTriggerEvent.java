package app.sync.events;

/**
 * The server asked for the login to be checked again.
 */
public class SynchTriggerEvent {
}
