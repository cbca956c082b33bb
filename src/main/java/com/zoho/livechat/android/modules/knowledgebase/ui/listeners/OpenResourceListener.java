package com.zoho.livechat.android.modules.knowledgebase.ui.listeners;

/**
 * The outcome of opening a knowledge base resource.
 */
public interface OpenResourceListener {
    void onSuccess();

    void onFailure(int code, String message);
}
