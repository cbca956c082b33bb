package teamevents;

/**
 * The user's current team changed.
 */
public class TeamChangedEvent {
    public final String teamName;

    public TeamChangedEvent(String teamName) {
        this.teamName = teamName;
    }

    public String getTeamName() {
        return teamName;
    }
}
