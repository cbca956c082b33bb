package app.sync.events;

/**
 * The server asked this session to log out.
 */
public class SynchLogoutEvent {
}
