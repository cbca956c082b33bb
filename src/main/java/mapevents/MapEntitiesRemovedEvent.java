package mapevents;

import java.util.List;

/**
 * Ids of removed tasks and points of interest.
 */
public class MapEntitiesRemovedEvent {
    public final List<String> tasksRemoved;
    public final List<String> poisRemoved;

    public MapEntitiesRemovedEvent(List<String> tasksRemoved, List<String> poisRemoved) {
        this.tasksRemoved = tasksRemoved;
        this.poisRemoved = poisRemoved;
    }

    public List<String> getTasksRemoved() {
        return tasksRemoved;
    }

    public List<String> getPoisRemoved() {
        return poisRemoved;
    }
}
