/*
 * An Android CountDownTimer that passes each tick and the final finish to its listeners, in the
 * order they were added. Constructing a timer also records its id in a registry shared by all
 * instances. isRegistered checks that registry, and only unregister removes an id.
 */
package app.chat.view;

import android.os.CountDownTimer;

import java.util.ArrayList;

import app.chat.timer.CountdownListener;

public class ChatCountdownTimer extends CountDownTimer {
    ArrayList<CountdownListener> listeners = new ArrayList<>();
    private static final ArrayList<String> activeTimerIds = new ArrayList<String>();

    public ChatCountdownTimer(String id, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        // The contains check stores each id at most once, so a single unregister call is enough to
        // remove it.
        if(!activeTimerIds.contains(id)) {
            activeTimerIds.add(id);
        }
    }

    public static boolean isRegistered(String id) {
        return activeTimerIds.contains(id);
    }

    public static void unregister(String id) {
        activeTimerIds.remove(id);
    }

    public void addListener(CountdownListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onFinish() {
        for (CountdownListener listener : listeners) {
            listener.onCountdownFinish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (CountdownListener listener : listeners) {
            listener.onCountdownTick(millisUntilFinished);
        }
    }
}
