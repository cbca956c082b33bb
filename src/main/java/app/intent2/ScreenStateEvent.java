package app.intent2;

/**
 * The screen was switched on or off.
 */
public class ScreenStateEvent {
    public final boolean screenOn;

    public ScreenStateEvent(boolean screenOn) {
        this.screenOn = screenOn;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public String toString() {
        return "ScreenStateEvent{" + "screenOn=" + screenOn + "}";
    }
}
