package app.tasks;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Runs tasks on the shared background executor. A task with a delay starts after it; tasks that
 * share a non-empty serial run one after another.
 */
public final class TaskExecutor {

    private TaskExecutor() {
    }

    /** A background task with its id, start delay in milliseconds and serial key. */
    public abstract static class TaskRunnable implements Runnable {
        final String id;
        final long delayMillis;
        final String serial;

        public TaskRunnable(String id, long delayMillis, String serial) {
            this.id = id;
            this.delayMillis = delayMillis;
            this.serial = serial;
        }
    }

    public static void execute(TaskRunnable task) {
        BackgroundExecutor.execute(task, task.id, task.delayMillis, task.serial);
    }
}
