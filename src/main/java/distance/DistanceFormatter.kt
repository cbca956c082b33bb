package distance

import android.content.res.Resources
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import java.text.DecimalFormat

object DistanceFormatter {
    private const val METERS_PER_MILE = 1609.344

    /**
     * A distance in meters as kilometers or miles with one decimal, in the unit system's format
     * string; "-" when the distance is unknown (negative).
     */
    @JvmStatic
    fun format(resources: Resources, unitSystem: Localisation.UnitSystem, distanceMeters: Double): String {
        if (distanceMeters < 0) return "-"
        val decimals = DecimalFormat("0.0")
        return when (unitSystem) {
            Localisation.UnitSystem.IMPERIAL ->
                String.format(resources.getString(R.string.decMiles), decimals.format(distanceMeters / METERS_PER_MILE))
            Localisation.UnitSystem.METRIC ->
                String.format(resources.getString(R.string.decKilometers), decimals.format(distanceMeters / 1000))
        }
    }
}
