package app.intent2;

/**
 * The battery level changed, in percent.
 */
public class BatteryLevelChangedEvent {
    public final int batteryLevel;

    public BatteryLevelChangedEvent(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String toString() {
        return "BatteryLevelChangedEvent{" + "batteryLevel=" + batteryLevel + "}";
    }
}
