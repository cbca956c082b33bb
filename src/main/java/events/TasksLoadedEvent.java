package events;

/**
 * The tasks were loaded into the local store.
 */
public class TasksLoadedEvent {
}
