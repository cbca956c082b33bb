package app.chat.timer;

/**
 * Told of each tick of a chat countdown, with the milliseconds left, and of its end.
 */
public interface CountdownListener {
    void onCountdownTick(long millisUntilFinished);

    void onCountdownFinish();
}
