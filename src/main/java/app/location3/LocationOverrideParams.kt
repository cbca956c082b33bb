/*
 * Pairs an update interval in seconds with a location accuracy type.
 */
package app.location3

import com.calvelia.nfresponder.apis.model.configuration.datastructs.LocationPolicyData

data class LocationOverrideParams(val intervalSec: Double, val accuracy: LocationPolicyData.AccuracyType)
