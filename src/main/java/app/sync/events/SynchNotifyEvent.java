package app.sync.events;

/**
 * The server sent a notification to sync.
 */
public class SynchNotifyEvent {
}
