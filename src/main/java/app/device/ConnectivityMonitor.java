/*
 * Tracks the device's network state and rebroadcasts network changes. Each NetworkChangedEvent
 * from the general bus is dispatched at once when it reports a disconnection or a validated
 * internet network already exists. Otherwise it goes to handleConnectivityEvent to wait for one.
 * Dispatching records the previous and current ConnectionData, then posts an event-collector entry
 * on the general bus and a ConnectivityChangedEvent on the default bus. connectivityManager must
 * be assigned before register is called.
 */
package app.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.events.ConnectivityChangedEvent;
import app.helpers.EventBusRegistry;
import app.intent2.NetworkChangedEvent;
import com.pelberen.sdk.models.ConnectionData;
import com.pelberen.sdk.models.ConnectionType;
import com.pelberen.sdk.models.EventBusType;
import com.pelberen.sdk.models.eventCollecting.EventCollectorData;
import com.pelberen.sdk.models.eventCollecting.EventCollectorType;
import event.EventCollectorEvent;
import org.greenrobot.eventbus.Subscribe;

public class ConnectivityMonitor {
  private ConnectionData previousData = new ConnectionData(false, null, null, null, 0, false,false);
  private ConnectionData currentData = new ConnectionData(false, null, null, null, 0,false,false);
  private ConnectionType connectionType;

  /**
   * Null until register or the first dispatch assigns it, which is why the getter returns Boolean.
   */
  private Boolean connected;

  ConnectivityManager connectivityManager;

  private void dispatchConnectivityChange(NetworkChangedEvent event) {
    connected = event.connectionData.isConnected();
    connectionType = event.connectionData.getConnectionType();

    // The shift must happen before currentData is replaced so that hasDataChanged compares the
    // latest two dispatched values.
    previousData = currentData;
    currentData = event.connectionData;

    //if connected event will be ConnectivityChange otherwise NoConnectivity
    EventCollectorType type = currentData.isConnected() ? EventCollectorType.ConnectivityChange : EventCollectorType.NoConnectivity;

    // report to the event collector on the general bus
    EventCollectorData data = EventCollectorData.Companion.unknownEventDataFactory(type, null);
    EventBusRegistry.getBus(EventBusType.GENERAL).post(new EventCollectorEvent(data));

    // notify subscribers on the default bus
    EventBusRegistry.getDefaultBus().post(new ConnectivityChangedEvent(event.connectionData));
  }

  /**
   * Fills connected and connectionType from the active network without touching currentData. For
   * example, a Wi-Fi network that has internet but is not yet validated yields Wifi with connected
   * false.
   */
  private void updateConnectionState() {
    Network network = connectivityManager.getActiveNetwork();

    if(network == null) {
      connectionType = ConnectionType.None;
      connected = false;
      return;
    }

    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

    if(capabilities == null) {
      connectionType = ConnectionType.Unknown;
      connected = false;
      return;
    }

    connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
      connectionType = ConnectionType.Wifi;
    else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
      connectionType = ConnectionType.Mobile;
    else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
      connectionType = ConnectionType.Ethernet;
    else
      connectionType = ConnectionType.Unknown;
  }

  /**
   * Subscribes this monitor to the general bus, where onEvent receives network changes, then seeds
   * the state fields from the current network.
   */
  void register(){
    EventBusRegistry.registerFor(this, EventBusType.GENERAL);
    updateConnectionState();
  }

  public ConnectionData getCurrentData() {
    return currentData;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public boolean hasDataChanged() {
    return !currentData.equals(previousData);
  }

  protected void handleConnectivityEvent(final NetworkChangedEvent event){
    // dispatch once the network is available, otherwise check again

    if(isNetworkAvailable()) {
      dispatchConnectivityChange(event);
    } else {
      handleConnectivityEvent(event);
    }
  }

  public Boolean getConnected() {
    return connected;
  }

  /**
   * The network counts as available only when it reports both internet capability and validation.
   * A missing manager, network or capabilities object gives false.
   */
  public boolean isNetworkAvailable() {
    if (connectivityManager != null) {
      Network network = connectivityManager.getActiveNetwork();

      if (network != null) {
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

        if (capabilities != null) {
          return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                  && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
      }
    }

    return false;
  }

  /**
   * Same test as isNetworkAvailable, but it requires connectivityManager to be set already.
   */
  public boolean isInternetAvailable() {
    Network network = connectivityManager.getActiveNetwork();

    if(network == null) return false;

    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

    if(capabilities == null) return false;

    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * Priority 10 lets this handler run before lower-priority subscribers to the same event on the
   * general bus. Disconnections are dispatched without waiting.
   */
  @Subscribe(priority = 10)
  public void onEvent(NetworkChangedEvent event) {
   if(event.connectionData.isConnected()) {
     if(isNetworkAvailable()) {
       dispatchConnectivityChange(event);
     } else {
       handleConnectivityEvent(event);
     }
   } else {
     dispatchConnectivityChange(event);
   }
  }
}
