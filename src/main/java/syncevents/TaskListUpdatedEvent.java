package syncevents;

/**
 * The list of the user's tasks changed.
 */
public class TaskListUpdatedEvent {
}
