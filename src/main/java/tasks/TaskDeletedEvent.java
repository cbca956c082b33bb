package tasks;

/**
 * A task was deleted on the server.
 */
public class TaskDeletedEvent {
    public final String taskId;

    public TaskDeletedEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "TaskDeletedEvent{" + "taskId=" + taskId + "}";
    }
}
