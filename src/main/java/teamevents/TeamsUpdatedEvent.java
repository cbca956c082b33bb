package teamevents;

import com.pelberen.sdk.models.Team;
import java.util.List;

/**
 * The user's teams.
 */
public class TeamsUpdatedEvent {
    public final List<Team> teams;

    public TeamsUpdatedEvent(List<Team> teams) {
        this.teams = teams;
    }

    public List<Team> getTeams() {
        return teams;
    }
}
