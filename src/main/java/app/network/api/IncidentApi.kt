/*
 * Declares Retrofit suspend calls for map data: organisation polygons and supervisor-map markers
 * inside a bounding box given by its north-east and south-west corners, plus one incident by ID.
 * Every call takes the Authorization header value and an organisation id that fills both {org}
 * path segments.
 */
package app.network.api

import com.calvelia.nfresponder.apis.features.map.model.IncidentData
import com.calvelia.nfresponder.apis.features.map.model.Markers
import com.calvelia.nfresponder.apis.features.map.model.Polygons
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface IncidentApi {

    /**
     * Unless the caller overrides them, DispatchFilterPolicy 1, GeoJson true and limit 50 are
     * sent. Passing null for either nullable flag drops it from the query.
     */
    @GET("Polygon/DynamicQueryOrganizationPolygons2/json/{org}/{org}")
    suspend fun getPolygons(
        @Header("Authorization")authorization: String,
        @Path("org") org: Long,
        @Query("northEastCornerLat") northEastCornerLat: Double,
        @Query("northEastCornerLong") northEastCornerLong: Double,
        @Query("southWestCornerLat") southWestCornerLat: Double,
        @Query("southWestCornerLong") southWestCornerLong: Double,
        @Query("DispatchFilterPolicy") dispatchFilterPolicy: Int? = 1,
        @Query("GeoJson") geoJson: Boolean? = true,
        @Query("limit") limit: Int = 50
    ): Polygons

    /**
     * Each Show flag is nullable, and a null flag is left out of the query rather than sent as
     * false.
     */
    @GET("incident/GetSupervisorMap2/json/{org}/{org}")
    suspend fun getSupervisorMap(
        @Header("Authorization")authorization: String,
        @Path("org") org: Long,
        @Query("userid") userId: Long,
        @Query("northEastCornerLat") northEastCornerLat: Double,
        @Query("northEastCornerLong") northEastCornerLong: Double,
        @Query("southWestCornerLat") southWestCornerLat: Double,
        @Query("southWestCornerLong") southWestCornerLong: Double,
        @Query("ShowIncidents") showIncidents: Boolean?,
        @Query("ShowResponder") showResponder: Boolean?,
        @Query("ShowUsers") showUsers: Boolean?,
        @Query("ShowUnits") showUnits: Boolean?,
        @Query("ShowAssets") showAssets: Boolean?,
        @Query("ShowPois") showPois: Boolean?
    ): Markers

    /**
     * ShowIncidentDetails is always sent, because its parameter is non-null.
     */
    @GET("incident/Query3/json/{org}/{org}")
    suspend fun getIncident(
        @Header("Authorization")authorization: String,
        @Path("org") org: Long,
        @Query("incidentID") incidentId: Long,
        @Query("ShowIncidentDetails") showIncidentDetails: Boolean,
    ): IncidentData
}
