package app.tasks;

/**
 * A task was updated.
 */
public class TaskUpdatedEvent {
}
