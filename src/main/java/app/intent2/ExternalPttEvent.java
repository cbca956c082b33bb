package app.intent2;

/**
 * A hardware PTT button (headset, Bluetooth device, external key) was pressed or released.
 */
public class ExternalPttEvent {
    public final boolean pressed;

    public ExternalPttEvent(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    @Override
    public String toString() {
        return "ExternalPttEvent{" + "pressed=" + pressed + "}";
    }
}
