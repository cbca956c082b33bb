package location.fetch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import java.lang.ref.WeakReference
import logging.Logger

/**
 * Results arrive only through the callback, never as a return value, and may be null at every
 * stage.
 */
class LocationFetcher(context: Context) {

  /**
   * If the context has been collected, the permission check fails and requestLocation reports
   * null.
   */
  private val contextRef = WeakReference(context)
  private val mainExecutor = ContextCompat.getMainExecutor(context)
  private val fusedClient = LocationServices.getFusedLocationProviderClient(context)
  private val locationManager =
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  fun requestLocation(
    forcePureGps: Boolean = false,
    onResult: (Location?) -> Unit
  ) {

    // Without fine location permission no provider is queried and null is reported at once.
    if (!hasFineLocationPermission()) {
      onResult(null)
      return
    }

    // The fused path tries a fresh fix, then the fused last location, then LocationManager's last
    // known. The GPS path tries a fresh GPS fix, then the last known location.
    if (!forcePureGps && isGooglePlayAvailable()) {
      // Use Google Play Services (fused location)
      Logger.log("Using fused location")

      requestCurrentLocation { result ->
        if (result != null) {
          onResult(result)
        } else {
          Logger.log("Fused location failed, fused last known location")
          // Reached when the fresh fused request succeeds but yields no location.
          requestFusedLastLocation(onResult)
        }
      }
    } else {
      // Use pure GPS directly
      Logger.log("Using pure GPS location")

      requestPureGpsLocation { result ->
        if (result != null) {
          onResult(result)
        } else {
          Logger.log("Pure GPS location failed, last known location")
          requestLastKnownLocation(onResult)
        }
      }
    }
  }

  /** Fused Location: last known using Google Play services */
  private fun requestFusedLastLocation(onResult: (Location?) -> Unit) {
    val task = fusedClient.lastLocation
    task.addOnSuccessListener { location ->
      if (location != null) {
        onResult(location)
      } else {
        requestLastKnownLocation(onResult)
      }
    }.addOnFailureListener {
      // A failed lookup reports null directly, while a successful null result falls back to
      // LocationManager.
      onResult(null)
    }
  }

  /** Fused Location: force a fresh read using Google Play services */
  private fun requestCurrentLocation(onResult: (Location?) -> Unit) {
    val cancellationTokenSource = CancellationTokenSource()

    val task = fusedClient.getCurrentLocation(
      LocationRequest.PRIORITY_HIGH_ACCURACY,
      cancellationTokenSource.token
    )

    task.addOnSuccessListener { location ->
      onResult(location)
    }.addOnFailureListener {
      // A failed fused request switches to pure GPS, whose null result is passed straight on
      // without a last-known lookup.
      requestPureGpsLocation(onResult)
    }
  }

  /** LocationManager fallback: last known GPS location, else last known network location */
  private fun requestLastKnownLocation(onResult: (Location?) -> Unit) {

    // A GPS fix is preferred over a network fix even if it is older; if both are null, null is
    // reported.
    val gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    val network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

    onResult(gps ?: network)
  }

  /** GPS-only fallback, delegates to either currentLocation or singleUpdate as appropriate
   * for the device/android version */

  private fun requestPureGpsLocation(onResult: (Location?) -> Unit) {

    // A disabled GPS provider reports null immediately, without waiting for a fix.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      onResult(null)
      return
    }

    // API 30 and above deliver the result on the main executor. Older versions use
    // requestSingleUpdate with a null looper, so callbacks run on the calling thread, which needs
    // a Looper, and the same timeout removes the listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val cancellationSignal = CancellationSignal()

      // Try GPS first
      locationManager.getCurrentLocation(
        LocationManager.GPS_PROVIDER,
        cancellationSignal,
        mainExecutor
      ) { gpsResult ->
        onResult(gpsResult)
      }

      // Timeout safety net
      Handler(Looper.getMainLooper()).postDelayed({
        // Cancels the GPS request after 30_000 ms so it cannot stay open indefinitely.
        cancellationSignal.cancel()
      }, 30_000)

    } else {
      // Old API fallback
      val listener = LocationListener { location -> onResult(location) }
      locationManager.requestSingleUpdate(
        LocationManager.GPS_PROVIDER,
        listener,
        null
      )

      Handler(Looper.getMainLooper()).postDelayed({
        locationManager.removeUpdates(listener)
      }, 30_000)
    }
  }

  private fun hasFineLocationPermission(): Boolean {
    val context = contextRef.get()
    return context != null &&
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
  }

  private fun isGooglePlayAvailable(): Boolean {
    val availability = GoogleApiAvailability.getInstance()
    val ctx = contextRef.get()

    // A collected context is treated as SERVICE_MISSING.
    val status = ctx?.let {
      availability.isGooglePlayServicesAvailable(it)
    } ?: ConnectionResult.SERVICE_MISSING

    // Only SUCCESS counts; any other status, including one that needs an update, uses the pure GPS
    // path.
    return status == ConnectionResult.SUCCESS
  }
}
