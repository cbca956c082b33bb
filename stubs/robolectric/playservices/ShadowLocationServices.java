// Test-host stand-in for Play services' geofencing (com.google.android.gms:play-services-location), NOT Play services
// itself, which is not rebuilt: on Robolectric's device, without Play services, the library's geofencing client holds
// every request and never completes it. This Robolectric shadow of LocationServices (named in
// src/test/resources/robolectric.properties) hands out a geofencing client whose add and remove requests complete with
// success, as on a device with Play services, and which keeps the pending intent registered for each fence: the one
// through which Play services would deliver that fence's crossing. LocationServices' other clients (fused location,
// settings) stay the library's own.
package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The fences registered on each device (a test's application), by request id. */
    private static final Map<Context, Map<String, PendingIntent>> devices = Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<String, PendingIntent> fences() {
        return devices.computeIfAbsent(RuntimeEnvironment.getApplication(), device -> new ConcurrentHashMap<>());
    }

    /** The pending intent registered on this device for the fence with this request id, or null when none is. */
    public static PendingIntent pendingIntentOf(String requestId) {
        return fences().get(requestId);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return CLIENT;
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        return CLIENT;
    }

    private static final GeofencingClient CLIENT = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence fence : request.getGeofences()) fences().put(fence.getRequestId(), pendingIntent);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            fences().values().removeIf(pendingIntent::equals);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> requestIds) {
            fences().keySet().removeAll(requestIds);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    };
}
