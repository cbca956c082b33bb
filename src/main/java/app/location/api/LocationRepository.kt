/*
 * Declares location operations: rendering a snapshot for a position with an optional incident
 * point, pushing, observing and uploading location updates.
 */
package app.location.api

import com.calvelia.nfresponder.apis.features.location.api.model.LocationDto
import com.calvelia.nfresponder.apis.utils.network.Result2
import kotlinx.coroutines.flow.Flow

interface LocationRepository {
    suspend fun getLocationSnapShot(
        posLat: Double,
        posLng: Double,
        incidentLat: Double? = null,
        incidentLong: Double? = null,
        floor: String? = null,
        isDashboard: Boolean = false
    ): Result<String>

    fun updateLocation(location: LocationDto)
    fun observeLocation(): Flow<LocationDto?>
    suspend fun uploadLocation(location: LocationDto): Result2<Unit>
}
