package app.contacts.events;

/**
 * A volume key was pressed.
 */
public class VolumeKeyEvent {
}
