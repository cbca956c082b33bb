package app.events;

/**
 * The Bluetooth adapter was switched on or off.
 */
public class AdapterPowerEvent {
    public final boolean powerConnected;

    public AdapterPowerEvent(boolean powerConnected) {
        this.powerConnected = powerConnected;
    }

    public boolean isPowerConnected() {
        return powerConnected;
    }

    @Override
    public String toString() {
        return "AdapterPowerEvent{" + "powerConnected=" + powerConnected + "}";
    }
}
