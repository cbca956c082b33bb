package app.chat.card;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The states of the client actions that bot cards started, kept for as long as the app runs: a list of one-entry
 * tables, each from a message id to its {@link com.zoho.livechat.android.ActionState}. Rows read it when they are
 * bound, so an action's spinner, countdown or outcome survives the row being recycled.
 */
public final class ActionStateStore {
    private static final ArrayList<Hashtable> STATES = new ArrayList<>();

    private ActionStateStore() {
    }

    /** A copy of the stored states, to change and hand back to {@link #saveStates}. */
    public static ArrayList<Hashtable> getStates() {
        synchronized (STATES) {
            return new ArrayList<>(STATES);
        }
    }

    /** Replaces the stored states with [states]; null clears them. */
    public static void saveStates(ArrayList<Hashtable> states) {
        synchronized (STATES) {
            STATES.clear();
            if (states != null) {
                STATES.addAll(states);
            }
        }
    }

    public static ArrayList<Hashtable> getActionStates() {
        return getStates();
    }

    public static void saveActionStates(ArrayList<Hashtable> states) {
        saveStates(states);
    }
}
