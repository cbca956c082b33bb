/*
 * Retrofit contract for reverse geocoding: a GET with the key and a "lat,lng" string, defaulting
 * language to the device locale and sensor to true.
 */
package com.calvelia.nfresponder.apis.features.common

import retrofit2.http.GET
import retrofit2.http.Query
import java.util.Locale
import geocode.GeocodeResponse

interface GeocodingService {

    @GET("maps/api/geocode/json")
    suspend fun getAddresses(
        @Query("key") apiKey: String,
        @Query("latlng") latLng: String,
        @Query("language") language: String = Locale.getDefault().language,
        @Query("sensor") sensor: Boolean? = true
    ): GeocodeResponse
}
