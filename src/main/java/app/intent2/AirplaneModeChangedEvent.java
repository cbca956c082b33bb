package app.intent2;

/**
 * Airplane mode was switched on or off.
 */
public class AirplaneModeChangedEvent {
    public final boolean enabled;

    public AirplaneModeChangedEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "AirplaneModeChangedEvent{" + "enabled=" + enabled + "}";
    }
}
