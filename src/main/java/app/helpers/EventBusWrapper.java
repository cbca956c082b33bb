package app.helpers;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Wraps the event bus and can post events from a background thread.
 */
public class EventBusWrapper {
    private boolean registered;
    private x50.c_2 eventBus;
    private Handler handler;

    /**
     * Async posts run one at a time on this thread, in submission order.
     */
    private HandlerThread thread = new HandlerThread("EventBusWrapper Async");

    public EventBusWrapper() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private void postStickyOnThread(Object event) {
        eventBus.n(event);
    }

    private void postOnThread(Object event) {
        eventBus.k(event);
    }

    /**
     * There is no registered check here, so attach must have run first or eventBus is null.
     */
    public void postDirect(Object event) {
        eventBus.c(event);
    }

    public void post(Object event) {
        // Posts before attach or after detach are dropped.
        if (!registered) {
            return;
        }

        eventBus.k(event);
    }

    public void postAsync(final Object event) {
        if (!registered) {
            return;
        }

        // registered is checked only when posting; an event queued before detach is still
        // delivered when the handler runs.
        handler.post(() -> postOnThread(event));
    }

    public void postSticky(Object event) {
        if (!registered) {
            return;
        }

        eventBus.n(event);
    }

    public void postStickyAsync(final Object event) {
        if (!registered) {
            return;
        }

        handler.post(() -> postStickyOnThread(event));
    }

    /**
     * Synchronized so the check and the registration are not interleaved between callers.
     */
    public synchronized void register(Object o) {
        if (!eventBus.i(o)) {
            eventBus.p(o);
        }
    }

    public void attach(x50.c_2 eventBus) {
        registered = true;
        this.eventBus = eventBus;
    }

    public void detach() {
        eventBus.q();
        registered = false;
    }

    public synchronized void unregister(Object o) {
        if (eventBus.i(o)) {
            eventBus.s(o);
        }
    }
}
