package app.chat.card;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.listeners.LoaderTimerListener;

/**
 * Counts down the time a client action has to answer. Each second its listener gets the seconds left, and at the end
 * the action's state, to mark it timed out.
 */
public class ActionCountdownTimer extends CountDownTimer {
    private final ActionState actionState;
    private LoaderTimerListener listener;

    public ActionCountdownTimer(long millisInFuture, long countDownInterval, ActionState actionState) {
        super(millisInFuture, countDownInterval);
        this.actionState = actionState;
        if (actionState != null) {
            actionState.timer = this;
        }
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (actionState != null && actionState.timer == this) {
            actionState.timer = null;
        }
        if (listener != null) {
            listener.onFinish(actionState);
        }
    }
}
