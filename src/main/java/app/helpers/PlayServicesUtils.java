/*
 * Reports whether Google Play services is usable on the device, treating any status other than
 * SUCCESS, or any exception from the check, as unavailable.
 */
package app.helpers;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtils {
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            final int playServicesError = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context);

            if (playServicesError == ConnectionResult.SUCCESS) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }
}
