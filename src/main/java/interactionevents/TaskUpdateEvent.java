package interactionevents;

import com.pelberen.sdk.models.interactionData.InteractDataModel;
import com.pelberen.sdk.models.interactionData.TaskUpdateData;

/**
 * A task's type or priority changed.
 */
public class TaskUpdateEvent {
    public final InteractDataModel<TaskUpdateData> taskUpdate;

    public TaskUpdateEvent(InteractDataModel<TaskUpdateData> taskUpdate) {
        this.taskUpdate = taskUpdate;
    }

    public InteractDataModel<TaskUpdateData> getTaskUpdate() {
        return taskUpdate;
    }
}
