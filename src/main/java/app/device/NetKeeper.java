/*
 * Keeps a network path active by sending a one-byte UDP datagram at a fixed interval on its own
 * HandlerThread, and pauses those pings for a sleep window at regular intervals. startWithDelay
 * installs a setting, creates the thread and both runnables, and schedules the first ping after
 * the delay and the first pause one switch interval later. Both runnables reschedule themselves
 * and exit early once running is false. stop tears everything down. shouldKeepAlive is false only
 * while an enabled setting is inside a sleep window.
 */
package app.device;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelberen.sdk.models.NetKeeperSetting;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetKeeper {

    private static final Logger logger = LoggerFactory.getLogger("NetKeeper");
    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable keepAliveRunnable;
    private Runnable switchRunnable;
    private DatagramPacket pingPacket;
    private NetKeeperSetting setting;
    /**
     * Cleared by stop, so a runnable that has already been dequeued returns without scheduling
     * itself again.
     */
    private boolean running;
    /**
     * Set when a sleep window begins; cleared by the next keep-alive run or by stop.
     */
    private boolean switchInProgress;

    private void initHandlerAndRunnables() {
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        keepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                if(!running){
                    return;
                }
                // The first keep-alive run after a sleep window is what ends that window.
                switchInProgress = false;
                pingNetwork();
                try {
                    handler.postDelayed(keepAliveRunnable,
                            TimeUnit.SECONDS.toMillis(setting.getNetKeeperInterval()));
                } catch (Exception e) {
                    com.pelberen.sdk.common.logging.Logger.logError(logger,"Can't execute netKeeperIntervalRunnable: " +
                            e.getMessage());
                }
            }
        };

        // Pauses the keep-alive pings for the sleep time, then schedules the next switch.
        switchRunnable = new Runnable() {
            @Override
            public void run() {
                if(!running){
                    return;
                }
                try {
                    switchInProgress = true;
                    // Drops every pending callback, including the queued keep-alive, so no ping
                    // fires during the sleep. With a sleep of 10 s and an interval of 60 s, pings
                    // resume after 10 s and the next pause comes at 70 s.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(keepAliveRunnable,
                            TimeUnit.SECONDS.toMillis(setting.getNetSwitchSleepTime()));
                    handler.postDelayed(switchRunnable, TimeUnit.SECONDS.toMillis(setting.getNetSwitchSleepTime() +
                            setting.getNetSwitchInterval()));
                } catch (Exception e) {
                    com.pelberen.sdk.common.logging.Logger.logError(logger,"Can't execute netSwitchIntervalRunnable: " +
                            e.getMessage());
                }
            }
        };
    }

    // Sends a single UDP byte to keep the network connection active.
    private void pingNetwork() {
        try {
            // The packet is built once and reused, while each send opens a new socket and closes
            // it in finally.
            if(pingPacket == null) {
                InetAddress host = InetAddress.getByName("8.8.8.8");
                byte[] buf = {1};
                pingPacket = new DatagramPacket(buf, buf.length, host, 88);
            }
            DatagramSocket ds = new DatagramSocket();
            try {
                ds.send(pingPacket);
            } finally {
                ds.close();
            }
        } catch (Exception e) {
            com.pelberen.sdk.common.logging.Logger.logError(logger,"Can't pingNetwork: " + e.getMessage());
        }
    }

    /**
     * Returns true when there is no setting or the setting is disabled.
     */
    public boolean shouldKeepAlive() {
        if (setting == null) {
            return true;
        }

        if (setting.isNetKeeperEnabled()) {
            return !switchInProgress;
        }

        return true;
    }

    public void start(NetKeeperSetting netKeeperSetting) {
        if(netKeeperSetting == null) return;
        // The start delay is converted from seconds to milliseconds, e.g. 5 becomes 5000.
        startWithDelay(netKeeperSetting, netKeeperSetting.getStartDelayInSeconds() * 1000);
    }

    public synchronized void startWithDelay(NetKeeperSetting netKeeperSetting, long delay) {

        if(netKeeperSetting == null)
            return;

        // If the current setting reports no change from the new one, the method returns, so
        // repeated start calls do not reset the schedule.
        if(setting != null && !setting.isSettingChanged(netKeeperSetting)) {
            return;
        }

        // stop also clears setting, so from here on only the new setting applies.
        stop();

        setting = netKeeperSetting;
        setting.printData();

        if (setting.isNetKeeperEnabled()) {
            initHandlerAndRunnables();
            running = true;
            handler.postDelayed(keepAliveRunnable, delay);
            // With a delay of 5000 ms and a switch interval of 30 s, the first pause starts at
            // 35000 ms.
            handler.postDelayed(switchRunnable, delay + TimeUnit.SECONDS.toMillis(setting.getNetSwitchInterval()));
        }
    }

    public synchronized void stop() {
        running = false;
        if ( handler != null ){handler.removeCallbacksAndMessages( null );}
        // quit ends the looper; the thread is then discarded, and the next start creates a new
        // one.
        if(handlerThread != null){handlerThread.quit();}
        switchInProgress = false;
        setting = null;
        handlerThread = null;
        handler = null;
        keepAliveRunnable = null;
        switchRunnable = null;
    }
}
