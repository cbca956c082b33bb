/*
 * Declares Retrofit suspend endpoints for incident reporting: querying points of interest and
 * their dynamic fields, finding the points closest to a coordinate, listing incident kinds,
 * fetching emergency phone data and organization settings, and upserting an incident report. Each
 * call takes its Authorization header value and organization id from the caller. The interface
 * keeps no state, so the caller decides the order of calls.
 */
package incident.api

import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.reporter.model.AddressResult
import app.incident.CallCenterData
import app.incident.ClosestPoiResult
import app.incident.DynamicQueryResponse
import app.incident.IncidentReportRequest
import app.incident.IncidentReportResponse
import app.incident.LegacyOrganizationsConfig
import app.incident.MissionKind
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface IncidentApi {
    /**
     * The org placeholder appears twice in the path, and Retrofit fills both from the single org
     * argument, so org 7 gives POI/Query/json/7/7.
     */
    @GET("POI/Query/json/{org}/{org}")
    suspend fun queryPois(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("limit") limit: Long,
    ): List<AddressResult>

    /**
     * The request object is serialized as the POST body, and the same org value fills both path
     * segments.
     */
    @POST("Incident/Upsert/json/{org}/{org}")
    suspend fun upsertIncident(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Body incidentReportRequest: IncidentReportRequest,
    ): IncidentReportResponse

    @GET("Poi/DynamicQuery2/json/{org}/{org}")
    suspend fun queryPoiDynamicFields(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("poiId") poiId: Long,
    ): DynamicQueryResponse

    /**
     * dynamicFieldsSource is nullable, and Retrofit leaves out a query parameter whose value is
     * null, so passing null drops it from the URL.
     */
    @GET("Incident/GetDynamicFields/json/{org}/{org}")
    suspend fun getDynamicFields(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("templateId") templateId: Int,
        @Query("missionKindId") missionKindId: Long,
        @Query("dynamicFieldsSource") dynamicFieldsSource: Int?,
    ): List<FieldRecord>

    /**
     * Longitude and latitude are required here, unlike the optional coordinates of the emergency
     * phone call below.
     */
    @GET("POI/ClosestPOI/json/{org}/{org}")
    suspend fun getClosestPois(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("longitude") longitude: Double,
        @Query("latitude") latitude: Double,
    ): ClosestPoiResult

    /**
     * MobileUserID is always sent, while Long and Lat are each left off the query when the
     * matching argument is null.
     */
    @GET("ControlCenter/EmergencyPhone/json/{org}/{org}")
    suspend fun getEmergencyPhone(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("MobileUserID") userId: Long,
        @Query("Long") longitude: Double?,
        @Query("Lat") lat: Double?,
    ): CallCenterData

    /**
     * The empty deprecation message makes callers get a compiler warning with no hint about a
     * replacement.
     */
    @Deprecated("")
    @GET("ui/GetOrganizationsConfigurations/json/{org}/{org}")
    suspend fun getOrganizationsConfigurations(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
    ): List<LegacyOrganizationsConfig>

    @GET("Incident/GetKinds/json/{org}/{org}")
    suspend fun getIncidentKinds(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("mobileUserId") mobileUserId: Long,
    ): List<MissionKind>
}
