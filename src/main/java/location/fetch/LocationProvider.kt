/*
 * Classifies a location's provider, ignoring case: GPS gives 0, network or passive give 1, and
 * anything else, including null, gives -1.
 */
package location.fetch

import android.location.Location
import android.location.LocationManager

fun classifyProvider(location: Location): Int = when {
  location.provider.equals(LocationManager.GPS_PROVIDER, ignoreCase = true) -> 0
  location.provider.equals(LocationManager.NETWORK_PROVIDER, ignoreCase = true) -> 1
  location.provider.equals(LocationManager.PASSIVE_PROVIDER, ignoreCase = true) -> 1
  else -> -1
}
