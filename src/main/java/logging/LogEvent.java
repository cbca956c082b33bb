package logging;

/**
 * A trace line for the server, posted on the event bus; the HTTP layer sends it.
 */
public class LogEvent {
    public final String log;

    public LogEvent(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    @Override
    public String toString() {
        return "LogEvent{" + "log=" + log + "}";
    }
}
