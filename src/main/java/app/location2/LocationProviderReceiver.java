/*
 * Listens for provider-change broadcasts, reads whether the GPS and network providers are enabled,
 * and posts both flags as a LocationStatusEvent on the default event bus. Any other broadcast
 * action is ignored.
 */
package app.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.helpers.EventBusRegistry;

import app.account.events.LocationStatusEvent;

public class LocationProviderReceiver extends BroadcastReceiver {
    protected void notifyProviderState(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(
            Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER);

        EventBusRegistry.getDefaultBus().post(new LocationStatusEvent(
            isGpsEnabled, isNetworkEnabled));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {
            notifyProviderState(context);
        }
    }
}
