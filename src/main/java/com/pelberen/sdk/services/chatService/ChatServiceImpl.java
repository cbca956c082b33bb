/*
 * Process-wide singleton of ChatManager2 that fills the parent's service fields, opens its
 * databases, and runs two inherited operations on background threads.
 */
package com.pelberen.sdk.services.chatService;

import android.content.Context;

import app.calllog.DefaultCallLogService;
import app.calls.ServiceRegistry;
import app.core2.SettingsManager;
import app.location2.LocationServiceImpl;

import com.pelberen.sdk.models.chat.ChatMessage;
import com.pelberen.sdk.services.contactsService.ContactService;
import com.pelberen.sdk.services.xmpp.AppXmppService;

import network.ConfigLoader;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChatServiceImpl extends ChatManager2 {
    private static ChatServiceImpl instance;
    private Object owner;
    private Context appContext;

    private ChatServiceImpl(Context appContext) {
        this.appContext = appContext;
    }

    private void initServices() {
        contactsService = ContactService.getInstance(appContext);
        xmppService = AppXmppService.getInstance(appContext);
        pttVoipService = ServiceRegistry.getInstance(appContext);
        chatAttachmentFileHelper = ChatAttachmentFileHelperImpl.create(appContext, owner);
        callLogService = DefaultCallLogService.getInstance(appContext);
        settingsStore = SettingsManager.getInstance(appContext);
        locationService = LocationServiceImpl.getInstance(appContext);
        retrofitManager = ConfigLoader.getInstance(appContext);
        context = appContext;
        // Called last, after every inherited dependency and the context have been set.
        initDatabases();
    }

    public static ChatServiceImpl getInstance(Context context) {
        if (instance == null) {
            // The current view-change notifier is swapped out while the singleton is built and put
            // back afterwards, so construction runs without the caller's notifier in place.
            OnViewChangedNotifier token = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, so the singleton does not hold on to the caller's
            // Activity or any other short-lived context.
            instance = new ChatServiceImpl(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(token);
        }

        return instance;
    }

    // runs the parent implementation on a background thread
    @Override
    protected void sendAttachment(final boolean encrypted, final String chatThreadId, final ChatMessage chatMessage) {
        // Returns at once; the parent's send runs later on an executor thread, so callers cannot
        // assume it has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChatServiceImpl.super.sendAttachment(encrypted, chatThreadId, chatMessage);
                } catch (Throwable ex) {
                    // Any throwable goes to the default uncaught exception handler, so a failure
                    // on the worker thread is reported like an uncaught crash.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    // runs the parent implementation on a background thread
    @Override
    protected void resendWaitingMessages() {
        // Uses the same hand-off as sendAttachment: the parent's resend runs on an executor thread
        // and its errors go to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChatServiceImpl.super.resendWaitingMessages();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }
}
