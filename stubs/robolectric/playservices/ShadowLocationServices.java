// Test-host stand-in for Play services' geofencing (com.google.android.gms:play-services-location), NOT Play services
// itself, which is not rebuilt: on Robolectric's device, without Play services, the library's geofencing client holds
// every request and never completes it. This Robolectric shadow of LocationServices (named in
// src/test/resources/robolectric.properties) hands out a geofencing client whose add and remove requests complete with
// success, as on a device with Play services, and which keeps the pending intent registered for each fence: the one
// through which Play services would deliver that fence's crossing. Its fused location client answers getLastLocation
// with the device's newest known fix (the platform's LocationManager, over its enabled providers), as Play services
// does; the fused client's other calls and LocationServices' other clients (settings) stay the library's own.
package playservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.util.reflector.Reflector.reflector;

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

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        FusedLocationProviderClient library = reflector(LocationServicesReflector.class).getFusedLocationProviderClient(context);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLastLocation") && method.getParameterCount() == 0) {
                        return Tasks.forResult(newestKnownFix(context));
                    }
                    try {
                        return method.invoke(library, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static Location newestKnownFix(Context context) {
        LocationManager locations = context.getSystemService(LocationManager.class);
        Location newest = null;
        for (String provider : locations.getProviders(true)) {
            Location fix = locations.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    @ForType(LocationServices.class)
    interface LocationServicesReflector {
        @Static
        @Direct
        FusedLocationProviderClient getFusedLocationProviderClient(Context context);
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
