package app.tasks;

/**
 * A task was removed.
 */
public class TaskRemovedEvent {
    public final String taskId;

    public TaskRemovedEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "TaskRemovedEvent{" + "taskId=" + taskId + "}";
    }
}
