package app.account.events;

/**
 * The app's connectivity changed; subscribers re-read it.
 */
public class ConnectivityEvent {
}
