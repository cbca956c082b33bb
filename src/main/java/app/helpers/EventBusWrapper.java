/*
 * Gates posts to a greenrobot EventBus behind an attach/detach switch and offers asynchronous
 * variants that post from a private HandlerThread. attach must run before any call, because
 * eventBus stays null until then. post, postAsync, postSticky and postStickyAsync silently drop
 * events while not attached. postDirect, register, unregister and cancelEventDelivery bypass the
 * switch.
 */
package app.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import org.greenrobot.eventbus.EventBus;

/**
 * Wraps the event bus and can post events from a background thread.
 */
public class EventBusWrapper {
    private boolean registered;
    private EventBus eventBus;
    private Handler handler;

    /**
     * Started in the constructor; postAsync and postStickyAsync queue work on its looper, so
     * subscribers that run on the posting thread run on this one for those events.
     */
    private HandlerThread thread = new HandlerThread("EventBusWrapper Async");

    public EventBusWrapper() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private void postStickyOnThread(Object event) {
        eventBus.postSticky(event);
    }

    private void postOnThread(Object event) {
        eventBus.post(event);
    }

    public void postDirect(Object event) {
        eventBus.post(event);
    }

    /**
     * Stops the event being delivered to subscribers of lower priority; only valid while a
     * subscriber is handling it on the posting thread.
     */
    public void cancelEventDelivery(Object event) {
        eventBus.cancelEventDelivery(event);
    }

    public void post(Object event) {
        if (!registered) {
            return;
        }

        eventBus.post(event);
    }

    public void postAsync(final Object event) {
        if (!registered) {
            return;
        }

        handler.post(() -> postOnThread(event));
    }

    public void postSticky(Object event) {
        if (!registered) {
            return;
        }

        eventBus.postSticky(event);
    }

    public void postStickyAsync(final Object event) {
        if (!registered) {
            return;
        }

        handler.post(() -> postStickyOnThread(event));
    }

    public synchronized void register(Object subscriber) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public void attach(EventBus eventBus) {
        registered = true;
        this.eventBus = eventBus;
    }

    public void detach() {
        // Clears every sticky event on the shared bus, not only those posted through this wrapper.
        // The bus reference is kept, so postDirect still delivers after detach.
        eventBus.removeAllStickyEvents();
        registered = false;
    }

    public synchronized void unregister(Object subscriber) {
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }
}
