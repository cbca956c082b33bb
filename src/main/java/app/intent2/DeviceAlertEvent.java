package app.intent2;

/**
 * A device raised an alert for the user.
 */
public class DeviceAlertEvent {
}
