package app.intent2;

/**
 * A hardware PTT button was pressed or released, as read from a device intent.
 * Subscribers of ExternalPttEvent receive it too.
 */
public class PttEvent extends ExternalPttEvent {
    /** Always true: these presses come from hardware outside the app. */
    public final boolean external;

    public PttEvent(boolean pressed) {
        super(pressed);
        this.external = true;
    }

    public boolean isExternal() {
        return external;
    }

    @Override
    public String toString() {
        return "PttEvent{" + "pressed=" + pressed + "}";
    }
}
