/*
 * Starts or stops the keeper in response to SIP registration and settings changes. The keeper is
 * started only while registration holds and the current connection is mobile but not 4G. Losing
 * registration stops it. The registered flag is written by the background registration handler and
 * read by the settings handler, hence volatile.
 */
package app.device;

import android.content.Context;

import app.core2.SettingsStore;
import app.helpers.EventBusRegistry;
import settings.SettingsChangedEvent;
import app.sip.events.RegisterEvent;
import com.pelberen.sdk.models.ConnectionData;
import com.pelberen.sdk.models.ConnectionType;
import com.pelberen.sdk.models.NetworkType;
import com.pelberen.sdk.models.sip.RegisterState;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class NetKeeperController {

  Context context;
  SettingsStore settings;
  ConnectivityMonitor networkMonitor;
  NetKeeper netKeeper;
  volatile boolean registered;

  public NetKeeperController() {

  }

  public ConnectivityMonitor getNetworkMonitor() {
    return networkMonitor;
  }

  public void unregister(){
    EventBusRegistry.registerAll(this);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
  public void onEvent(RegisterEvent event) {

    // Recorded before the keeper check so the settings handler sees the state even when no keeper
    // is set.
    registered = event.state == RegisterState.Registered;

    if (netKeeper == null) {
      return;
    }

    if (event.state != RegisterState.Registered) {
      netKeeper.stop();

      return;
    }

    ConnectionData information = networkMonitor.getCurrentData();

    if (information == null || information.getConnectionType() != ConnectionType.Mobile) {
      return;
    }

    if (information.getNetworkType() == NetworkType.MOBILE_NETWORK_TYPE_4G) {
      return;
    }

    if (netKeeper != null) {
      // Uses the stored settings model, whereas the settings handler passes the freshly changed
      // settings from its event.
      netKeeper.start(settings.getSettingsModel().getNetKeeperSetting());

    } else {
      return;
    }
  }

  @Subscribe(sticky = true)
  public void onEvent(SettingsChangedEvent event) {

    // Because the event is sticky, this may run as soon as the controller subscribes. Nothing
    // starts until a registration event has reported Registered.
    if (!registered) {
      return;
    }

    ConnectionData information = networkMonitor.getCurrentData();

    if (information == null || information.getConnectionType() != ConnectionType.Mobile) {
      return;
    }

    if (information.getNetworkType() == NetworkType.MOBILE_NETWORK_TYPE_4G) {
      return;
    }

    if (netKeeper != null) {

      netKeeper.start(event.getSettings().getNetKeeperSetting());

    } else {
      return;
    }
  }

}
