package app.calllog.events;

/**
 * A call log entry was added.
 */
public class CallLogEvent {
}
