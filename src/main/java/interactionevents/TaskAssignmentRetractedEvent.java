package interactionevents;

import com.pelberen.sdk.models.interactionData.TaskAssignmentRetractionReason;

/**
 * The user was taken off a task.
 */
public class TaskAssignmentRetractedEvent {
    public final String taskId;
    public final String taskTitle;
    public final TaskAssignmentRetractionReason reason;

    public TaskAssignmentRetractedEvent(String taskId, String taskTitle, TaskAssignmentRetractionReason reason) {
        this.taskId = taskId;
        this.taskTitle = taskTitle;
        this.reason = reason;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public TaskAssignmentRetractionReason getReason() {
        return reason;
    }
}
