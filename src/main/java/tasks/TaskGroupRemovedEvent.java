package tasks;

/**
 * A task group was removed.
 */
public class TaskGroupRemovedEvent {
    public final String taskGroupId;

    public TaskGroupRemovedEvent(String taskGroupId) {
        this.taskGroupId = taskGroupId;
    }

    public String getTaskGroupId() {
        return taskGroupId;
    }
}
