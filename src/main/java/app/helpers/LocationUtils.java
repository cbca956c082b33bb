/*
 * Converts between coordinate text and Location objects. It parses "lat,long" or "lat long" into
 * an ExtendLocation, formats a Location back to "lat,long", and rejects null or zero coordinates.
 */
package app.helpers;

import android.location.Location;
import android.text.TextUtils;

import com.pelberen.sdk.models.location.ExtendLocation;

import java.util.Locale;

public class LocationUtils {

    public static ExtendLocation parseLocation(String locationString) {
        if (TextUtils.isEmpty(locationString)) {
            return null;
        }

        try {
            final Location location = new Location("");

            // The comma split is tried first; spaces are tried only when it yields fewer than two
            // parts. "52.1, 4.3" still parses because Double.parseDouble trims the leading space,
            // and parts beyond the second are ignored.
            String[] latAndLong = locationString.split(",");
            if (latAndLong.length < 2) {
                latAndLong = locationString.split(" ");
            }
            if (latAndLong.length < 2) {
                return null;
            }

            location.setLatitude(Double.parseDouble(latAndLong[0]));
            location.setLongitude(Double.parseDouble(latAndLong[1]));

            return new ExtendLocation(location);
        } catch (Exception e) {
            // Non-numeric parts end up here and give null.
            e.printStackTrace();
            return null;
        }
    }

    public static String formatLocation(final Location location) {
        if (location == null) {
            return "";
        }

        try {
            // Latitude then longitude, seven decimals, comma-separated, with digits formatted for
            // Locale.US so the decimal separator is always a dot.
            return String.format(Locale.US, "%.7f,%.7f",
                    location.getLatitude(), location.getLongitude());
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static boolean isValid(ExtendLocation location) {
        // A coordinate of exactly 0 on either axis counts as invalid, so points on the equator or
        // the prime meridian are rejected.
        return location != null && location.getLongitude() != 0 && location.getLatitude() != 0;
    }
}
