package app.wifi;

import android.os.Handler;

import app.location2.WifiScanController;

/**
 * Every {@code intervalSeconds} (at least one second) on the given handler, hands the latest WiFi
 * scan to the controller. The system keeps scanning on its own, so each round reads its newest
 * results.
 */
public class ScanScheduler {

    private final WifiScanController controller;
    private final Handler handler;
    private final long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            controller.onScanComplete();
            handler.postDelayed(this, intervalMillis);
        }
    };

    public ScanScheduler(WifiScanController controller, Handler handler, int intervalSeconds) {
        this.controller = controller;
        this.handler = handler;
        this.intervalMillis = Math.max(intervalSeconds, 1) * 1000L;
    }

    /** The first round runs at once. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
