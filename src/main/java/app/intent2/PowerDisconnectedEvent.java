package app.intent2;

/**
 * The charger was disconnected.
 */
public class PowerDisconnectedEvent {
}
