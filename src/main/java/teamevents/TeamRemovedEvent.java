package teamevents;

import kotlin.Pair;
import java.util.List;

/**
 * Teams removed from the roster, as pairs of their ids and names.
 */
public class TeamRemovedEvent {
    public final List<Pair<String, String>> removedTeams;

    public TeamRemovedEvent(List<Pair<String, String>> removedTeams) {
        this.removedTeams = removedTeams;
    }

    public List<Pair<String, String>> getRemovedTeams() {
        return removedTeams;
    }
}
