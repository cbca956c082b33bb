/*
 * Builds Android view intents that open a navigation app, either at fixed coordinates or at a
 * free-text destination, and checks whether a package is installed. startNavigation picks a URI
 * and a target for each NavigationApp, adds FLAG_ACTIVITY_NEW_TASK and passes the launch to
 * JobManager.runMain. startNavigationTo sets the flags and action first, then chooses the data
 * URI, then calls startActivity directly. The object holds no state.
 */
package com.calvelia.nfresponder.apis.utils.legacy

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import app.location3.LocationRequest2
import uriutils.appendLocation
import com.calvelia.nfresponder.apis.utils.threading.JobManager

object LegacyUtils {

    enum class NavigationApp {
        GMAPS, WAZE, OTHER
    }

    private fun startIntent(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    /**
     * The uri argument is used as a package name: getPackageInfo finding it gives true, and
     * NameNotFoundException gives false.
     */
    fun isPackageInstalled(uri: String, context: Context): Boolean {
        return try {
            val pm = context.packageManager
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun startNavigation(navApp: NavigationApp, toLat: Double, toLong: Double, context: Context) {
        // GMAPS pins the Maps activity class, WAZE restricts to the com.waze package, and OTHER
        // sets no target so any geo handler can resolve it; for example, 51.5 and -0.1 give
        // "geo:0.0,0.0?q=51.5,-0.1" for GMAPS.
        val intent: Intent = when (navApp) {
            NavigationApp.GMAPS -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:0.0,0.0?q=$toLat,$toLong"))
                .setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            NavigationApp.WAZE -> Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://waze.com/ul")
                    .buildUpon()
                    .appendQueryParameter("ll", "$toLat,$toLong")
                    .appendQueryParameter("navigate", "yes").build()
            )
                .setPackage("com.waze")
            NavigationApp.OTHER -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$toLat,$toLong"))
        }

        // Starting an activity from a non-Activity context requires a new task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        JobManager.runMain{startIntent(context, intent)}
    }


    /**
     * Unlike startNavigation, this calls startActivity directly rather than through JobManager.
     */
    fun startNavigationTo(navApp: NavigationApp, toDestination: String, context: Context) {
        val intent: Intent = Intent()
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setAction(Intent.ACTION_VIEW)

        val uri = when(navApp) {
            // Only this branch restricts the package; the destination is percent-encoded, so "Main
            // St" becomes "Main%20St".
            NavigationApp.GMAPS -> {
                intent.setPackage("com.google.android.apps.maps")
                Uri.parse("geo:0,0?q=${Uri.encode(toDestination)}")
            }

            // The waze scheme is used with an empty authority, and appendQueryParameter encodes
            // the destination.
            NavigationApp.WAZE -> {
                Uri.Builder()
                    .scheme("waze")
                    .authority("")
                    .appendQueryParameter("q", toDestination)
                    .build()
            }
            else -> {
                // Because the enum has three values, this branch handles only OTHER: a
                // maps.google.com/maps URL with saddr taken from the fetched current location and
                // daddr set to the destination.
                Uri.Builder()
                    .scheme("https")
                    .authority("maps.google.com")
                    .appendPath("maps")
                    .appendLocation("saddr", LocationRequest2.create(context).fetchLocation())
                    .appendQueryParameter("daddr", toDestination)
                    .build()
            }
        }

        // The data is set after the when, so every branch's URI lands on the one intent built
        // above.
        intent.setData(uri)

        context.startActivity(intent)
    }

}
