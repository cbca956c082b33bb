package app.calllog.events;

/**
 * The call logs changed; subscribers read them again.
 */
public class CallLogsChangedEvent {
}
