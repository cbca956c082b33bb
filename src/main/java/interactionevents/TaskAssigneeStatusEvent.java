package interactionevents;

import com.pelberen.sdk.models.interactionData.TaskAssigneeStatusUpdate;

/**
 * A task assignee changed status.
 */
public class TaskAssigneeStatusEvent {
    public final TaskAssigneeStatusUpdate update;

    public TaskAssigneeStatusEvent(TaskAssigneeStatusUpdate update) {
        this.update = update;
    }

    public TaskAssigneeStatusUpdate getUpdate() {
        return update;
    }
}
