package executors;

/**
 * Runs a runnable on the shared background executor after {@code delayMillis}; runnables that
 * share a non-empty serial key run one after another.
 */
public final class BackgroundExecutor {

    private BackgroundExecutor() {
    }

    public static void execute(String serial, Runnable runnable, long delayMillis) {
        org.androidannotations.api.BackgroundExecutor.execute(runnable, "", delayMillis, serial);
    }
}
