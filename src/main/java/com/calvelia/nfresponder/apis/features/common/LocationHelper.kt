/*
 * Turns device positions or coordinates into a human-readable address by calling a
 * reverse-geocoding web API through a lazily built Retrofit service, and wraps every outcome in a
 * Resource. The two current-location methods first check location permissions, then fetch a fix
 * from LocationRequest2, then hand coordinates to the matching lookup method. The string variant
 * returns only the address, while the AddressResult variant fills in coordinates, address and
 * place id. Each failure step maps to its own string resource, and the data attached to an error
 * still carries the input coordinates where they are known.
 */
package com.calvelia.nfresponder.apis.features.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import app.location3.LocationRequest2
import com.google.android.gms.maps.model.LatLng
import com.google.gson.GsonBuilder
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.resource.Resource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import util2.StringResolver

object LocationHelper {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share one Retrofit
     * instance built on first access.
     */
    private val apiLazy = lazy { createGeocodingService() }

    /**
     * Produces the "lat,lng" form the latlng query expects; for example 51.5 and -0.12 become
     * "51.5,-0.12", with no rounding.
     */
    private fun locationToString(location: Location): String {
        return "${location.latitude},${location.longitude}"
    }

    private fun addressResultToString(result: AddressResult): String {
        return "${result.latitude},${result.longitude}"
    }

    /**
     * Lenient Gson tolerates slightly malformed JSON, and the interface's relative path is
     * resolved against this base URL.
     */
    private fun createGeocodingService(): GeocodingService {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .baseUrl("https://maps.googleapis.com/")
            .build()
            .create(GeocodingService::class.java)
    }

    private val geocodingService: GeocodingService
        get() = apiLazy.value

    /**
     * The location argument must already be a "lat,lng" string; every error returns that same
     * string as data, so callers can still show the raw coordinates.
     */
    suspend fun getAddressFromLocation(context: Context, location: String): Resource<String> {
        val apiKeyRaw = ConfigurationStore.getInstance().generalCfg["GmapMobileKey"] ?: return Resource.error(
            StringResolver.resolve(context, R.string.noGeoApiKey),
            location
        )

        // An empty key gets the same message as a missing one, so no request is sent without a
        // key.
        val apiKey = apiKeyRaw.takeIf { it.isNotEmpty() } ?: return Resource.error(
            StringResolver.resolve(context, R.string.noGeoApiKey),
            location
        )

        // Any exception thrown by the request, whether network or parsing, becomes a
        // failedToConnectGeocode error instead of propagating.
        val response = runCatching {
            geocodingService.getAddresses(apiKey, location)
        }.getOrElse {
            return Resource.error(
                StringResolver.resolve(context, R.string.failedToConnectGeocode),
                location
            )
        }

        // A null results list and an empty one are treated alike, and only the first match is
        // used.
        val firstResult = response.results?.firstOrNull() ?: return Resource.error(
            StringResolver.resolve(context, R.string.noAddressResults),
            location
        )

        val address = firstResult.address ?: return Resource.error(
            StringResolver.resolve(context, R.string.addressIsEmpty),
            location
        )

        return Resource.success(address)
    }

    suspend fun getAddressFromCurrentLocation(context: Context): Resource<String> {

        // The check fails only when both fine and coarse permissions are denied; either one alone
        // is enough.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return Resource.abort(
                StringResolver.resolve(context, R.string.noLocationPermissions),
                ""
            )
        }

        // A missing fix yields an abort with empty data, whereas getCurrentAddressResult reports
        // the same case as an error.
        val location = LocationRequest2.create(context).fetchLocation(3000) ?: return Resource.abort(
            StringResolver.resolve(context, R.string.noLocation),
            ""
        )

        return getAddressFromLocation(context, locationToString(location))
    }

    suspend fun getAddressResult(context: Context, latLng: LatLng): Resource<AddressResult> {
        // The coordinates are filled in before any lookup, so every error below carries them as
        // data.
        val location = AddressResult.createUndefined(AddressResult.Source.LatLong)
        location.longitude = latLng.longitude
        location.latitude = latLng.latitude
        location.type = AddressResult.Type.Address

        val apiKeyRaw = ConfigurationStore.getInstance().generalCfg["GmapMobileKey"] ?: return Resource.error(
            StringResolver.resolve(context, R.string.noGeoApiKey),
            location
        )

        val apiKey = apiKeyRaw.takeIf { it.isNotEmpty() } ?: return Resource.error(
            StringResolver.resolve(context, R.string.noGeoApiKey),
            location
        )

        val response = runCatching {
            geocodingService.getAddresses(apiKey, addressResultToString(location))
        }.getOrElse {
            return Resource.error(
                StringResolver.resolve(context, R.string.failedToConnectGeocode),
                location
            )
        }

        val firstResult = response.results?.firstOrNull() ?: return Resource.error(
            StringResolver.resolve(context, R.string.noAddressResults),
            location
        )

        val address = firstResult.address ?: return Resource.error(
            StringResolver.resolve(context, R.string.addressIsEmpty),
            location
        )

        // Address and place id are set only on success; error paths return the object with
        // coordinates alone.
        location.placeId = firstResult.placeId
        location.address = address

        return Resource.success(location)
    }

    suspend fun getCurrentAddressResult(context: Context): Resource<AddressResult> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return Resource.abort(
                StringResolver.resolve(context, R.string.noLocationPermissions),
                AddressResult.createUndefined()
            )
        }

        val location = LocationRequest2.create(context).fetchLocation(3000) ?: return Resource.error(
            StringResolver.resolve(context, R.string.noLocation),
            AddressResult.createUndefined()
        )

        // When the lookup fails, resource.data is the coordinate-only object from
        // getAddressResult, so address and placeId below stay as that object left them.
        val resource = getAddressResult(context, LatLng(location.latitude, location.longitude))
        val result = AddressResult.createUndefined()
        result.address = resource.data.address
        result.type = AddressResult.Type.Address
        result.source = AddressResult.Source.LatLong
        result.latitude = location.latitude
        result.longitude = location.longitude
        result.placeId = resource.data.placeId

        // The lookup's status and message are passed through unchanged, so a geocoding failure
        // still returns the device coordinates alongside the error.
        return Resource(resource.status, result, resource.message)
    }

    /**
     * This method is not suspending and does no geocoding; it only turns the fetched fix into an
     * AddressResult, falling back to createError when the fix is null.
     */
    fun getLastKnownAddressResult(context: Context): Resource<AddressResult> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return Resource.abort(
                StringResolver.resolve(context, R.string.noLocationPermissions),
                AddressResult.createError()
            )
        }

        val location = LocationRequest2.create(context).fetchLocation(3000)

        return location?.let {
            Resource.success(AddressResult.createFromLocation(location = it))
        } ?: Resource.error(
            StringResolver.resolve(context, R.string.noLocation),
            AddressResult.createError()
        )
    }
}
