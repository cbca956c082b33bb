package com.zoho.livechat.android.listeners;

/**
 * How the app reports the outcome of a custom action that a bot's card asked it to run, with or without a
 * message for the visitor.
 */
public interface SalesIQCustomActionListener {
    void onSuccess();

    void onFailure();

    void onSuccess(String message);

    void onFailure(String message);
}
