package app.sync.events;

/**
 * The server sent an update to sync.
 */
public class SynchUpdateEvent {
}
