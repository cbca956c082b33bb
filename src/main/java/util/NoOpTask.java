/*
 * A lazily created, shared Runnable whose run method does nothing.
 */
package util;

public class NoOpTask implements Runnable {
    private static NoOpTask instance;

    public static NoOpTask getInstance() {
        if (instance == null)
            instance = new NoOpTask();

        return instance;
    }

    @Override
    public void run() {

    }
}
