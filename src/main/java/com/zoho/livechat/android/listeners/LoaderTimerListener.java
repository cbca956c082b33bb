package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.ActionState;

/**
 * Follows the countdown that waits for the app's answer to a custom action: each second left, and its end.
 */
public interface LoaderTimerListener {
    void onTick(int remainingSeconds);

    void onFinish(ActionState actionState);
}
