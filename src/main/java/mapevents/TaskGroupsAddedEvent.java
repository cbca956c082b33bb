package mapevents;

import java.util.List;

/**
 * Ids of task groups added to the roster.
 */
public class TaskGroupsAddedEvent {
    public final List<String> taskGroupIds;

    public TaskGroupsAddedEvent(List<String> taskGroupIds) {
        this.taskGroupIds = taskGroupIds;
    }

    public List<String> getTaskGroupIds() {
        return taskGroupIds;
    }
}
