package app.account.events;

/**
 * The user settings were synced again from the server.
 */
public class SettingsRefreshEvent {
}
