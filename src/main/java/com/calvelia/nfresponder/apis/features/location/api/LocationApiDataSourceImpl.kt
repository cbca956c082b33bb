package com.calvelia.nfresponder.apis.features.location.api

import app.location.api.LocationRepository
import app.net.ApiClient
import com.calvelia.nfresponder.apis.features.location.api.model.LocationDto
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.network.Result2
import com.calvelia.nfresponder.apis.utils.network.safeApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the last location in memory and sends locations to the server. The auth token and orgId
 * are read from global state at call time, so requests follow the current session.
 */
class LocationApiDataSourceImpl(private val api: LocationApi) : LocationRepository {

    private val lastLocation = MutableStateFlow<LocationDto?>(null)

    /**
     * No static-map endpoint is known to this app, so no snapshot can be requested.
     */
    override suspend fun getLocationSnapShot(
        posLat: Double,
        posLng: Double,
        incidentLat: Double?,
        incidentLong: Double?,
        floor: String?,
        isDashboard: Boolean
    ): Result<String> =
        Result.failure(UnsupportedOperationException("No static map endpoint is configured"))

    override fun updateLocation(location: LocationDto) {
        lastLocation.value = location
    }

    override fun observeLocation(): Flow<LocationDto?> = lastLocation.asStateFlow()

    override suspend fun uploadLocation(location: LocationDto): Result2<Unit> =
        safeApiCall(Dispatchers.IO) {
            api.uploadLocation(
                authorization = ApiClient.defaults.getAuthToken(),
                organizationId = ConfigurationStore.instance.orgId,
                location = location
            )
        }
}
