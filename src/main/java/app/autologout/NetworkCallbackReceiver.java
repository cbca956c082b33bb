/*
 * Watches the system default network through ConnectivityManager callbacks and publishes its state
 * as sticky NetworkChangedEvents. Each of onAvailable, onCapabilitiesChanged and onLost rebuilds a
 * full ConnectionData snapshot from the active network's capabilities, the Wi-Fi and mobile-data
 * switches and the signal level. Connected snapshots are posted at once. Disconnected ones are
 * held for two seconds on a main-thread handler and dropped if another callback arrives first, so
 * brief drops never reach subscribers. register starts the callbacks; unregister stops them and
 * cancels any held post.
 */
package app.autologout;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.helpers.EventBusRegistry;
import app.helpers.NetworkUtils;
import app.intent2.NetworkChangedEvent;

import com.pelberen.sdk.models.ConnectionData;
import com.pelberen.sdk.models.ConnectionType;
import com.pelberen.sdk.models.NetworkType;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is both the callback object handed to ConnectivityManager and the holder of the
 * held disconnect snapshot.
 */
public class NetworkCallbackReceiver extends ConnectivityManager.NetworkCallback {

    private final ConnectivityManager connectivityManager;
    private final Context context;
    /**
     * Seeded in the constructor and refreshed on every handled change, just before being copied
     * into the event.
     */
    private boolean wifiEnabled;
    private boolean mobileDataEnabled;
    /**
     * Fetched lazily on the first handled change. If the telephony service is unavailable it stays
     * null and the signal level is reported as 0.
     */
    private TelephonyManager telephonyManager;
    private static final Logger logger = LoggerFactory.getLogger("NetworkCallbackReceiver");

    private final long callbackDelayMs = 2000L;
    /**
     * Bound to the main looper, so delayed dispatches run on the main thread whatever thread
     * delivered the callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The disconnected snapshot waiting for the delay to expire. It is cleared whenever a new
     * change is handled.
     */
    private NetworkChangedEvent pendingChange;
    private final Object lock = new Object();

    public NetworkCallbackReceiver(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiEnabled = isWifiEnabled();
        this.mobileDataEnabled = isMobileDataEnabled();

    }

    /**
     * Only Mobile and Wifi get their own NetworkType. Ethernet, Unknown and None all map to
     * NETWORK_TYPE_NONE.
     */
    private NetworkType toNetworkType(ConnectionType connectionType) {

        return connectionType == ConnectionType.Mobile ? NetworkType.MOBILE_NETWORK_TYPE_MOBILE
                : connectionType == ConnectionType.Wifi ? NetworkType.NETWORK_TYPE_WIFI
                : NetworkType.NETWORK_TYPE_NONE;
    }

    /**
     * Builds one snapshot from the current active network, ignoring the network passed to the
     * callback, then decides whether to post it now or after the delay.
     */
    private void handleNetworkChange() {
        ConnectionType connectionType;
        boolean isConnected = false;

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            connectionType = ConnectionType.None;
            isConnected = false;
        } else {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // Being connected requires both INTERNET and VALIDATED. A Wi-Fi network whose
                // internet access was not verified is therefore reported as Wifi but not
                // connected.
                isConnected = (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                // Transports are tested in the order Wi-Fi, cellular, Ethernet, and the first
                // match wins. A network carrying both Wi-Fi and cellular counts as Wifi.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connectionType = ConnectionType.Wifi;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connectionType = ConnectionType.Mobile;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    connectionType = ConnectionType.Ethernet;
                } else {
                    connectionType = ConnectionType.Unknown;
                }
            } else {
                connectionType = ConnectionType.Unknown;
            }
        }

        NetworkType networkType = toNetworkType(connectionType);
        this.wifiEnabled = isWifiEnabled();
        this.mobileDataEnabled = isMobileDataEnabled();
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // The level is 0 when there is no telephony manager or no signal-strength reading.
        int signalStrengthLevel = (this.telephonyManager != null && telephonyManager.getSignalStrength() != null) ?
                telephonyManager.getSignalStrength().getLevel() :
                0;

        NetworkChangedEvent newEvent = new NetworkChangedEvent(new ConnectionData(isConnected, NetworkUtils.getLocalIpAddress(), connectionType, networkType, signalStrengthLevel, this.wifiEnabled, this.mobileDataEnabled));

        // Any new change cancels a disconnect still waiting in the handler, so only the latest
        // snapshot can go out. Example: onLost at 0 ms schedules a post for 2000 ms; onAvailable
        // at 500 ms removes that post and sends the connected event instead.
        handler.removeCallbacksAndMessages(null);
        synchronized (lock) {
            pendingChange = null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("isConnected:").append(isConnected).append("\n");
        builder.append("connectionType:").append(connectionType.name()).append("\n");
        builder.append("networkType:").append(networkType.name()).append("\n");
        builder.append("LocalIpAddress:").append(NetworkUtils.getLocalIpAddress()).append("\n");
        com.pelberen.sdk.common.logging.Logger.logInfo(logger, "NetworkCallback handleNetworkChange:\n" + builder.toString());


        // Sticky posting lets subscribers that register later still receive the last known state.
        if (isConnected) {
            EventBusRegistry.getDefaultBus().postSticky(newEvent);
            return;
        }

        // Disconnections are reported only if no other change arrives within the delay
        pendingChange = newEvent;
        // The lambda reads pendingChange when it fires rather than capturing newEvent, so a
        // cleared field means nothing is sent.
        handler.postDelayed(() -> dispatchPendingChange(), callbackDelayMs);
    }

    /**
     * Checks if mobile data is enabled on the device.
     *
     * @return true if mobile data is enabled, false otherwise or if it cannot be determined.
     */
    private boolean isMobileDataEnabled() {
        boolean isEnabled = false;
        try {
            Class<?> cm = Class.forName(connectivityManager.getClass().getName());
            // getDeclaredMethod finds only methods declared on that exact runtime class, not
            // inherited ones. Any failure (method absent, access refused, invoke error) is
            // swallowed and leaves the result false.
            Method method = cm.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            isEnabled = (boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
        }
        return isEnabled;
    }

    /**
     * Checks if Wi-Fi is enabled on the device.
     *
     * @return true if Wi-Fi is enabled and available, false otherwise.
     */
    private boolean isWifiEnabled() {
        // Looked up through the application context on every call. A null WifiManager counts as
        // Wi-Fi off.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Runs on the main thread once the delay ends. Posts nothing if a later change has already
     * cleared the held snapshot.
     */
    private void dispatchPendingChange() {
        synchronized (lock) {
            if (pendingChange != null) {
                EventBusRegistry.getDefaultBus().postSticky(pendingChange);
            }
        }
    }

    /**
     * Listens to the system default network. Android normally reports an existing default network
     * through onAvailable soon after registering, which produces the first snapshot.
     */
    public void register() {
        if (connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(this);
        }
    }

    /**
     * Errors such as the IllegalArgumentException for a callback that was never registered are
     * logged, not rethrown. The handler is still cleared afterwards, so no held disconnect is
     * posted after unregistering.
     */
    public void unregister() {
        if (connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(this);
            } catch (Exception e) {
                com.pelberen.sdk.common.logging.Logger.logErrorWithThrowable(logger,"Error unregistering network callback", e);
            }
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every override calls the base first, then re-reads the active network instead of using the
     * arguments it was given.
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        handleNetworkChange();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        handleNetworkChange();
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        handleNetworkChange();
    }
}
