/*
 * Declares the HTTP endpoints behind the client from OkHttpClientFactory, covering versioning,
 * geocoding, devices, muting, focus mode, teams, maps, tasks, profiles, organization and tenant
 * settings, token grants and event reporting. Each method returns a Retrofit Call that the caller
 * must execute or enqueue, and Gson converts the JSON bodies. Most methods take a header map, so
 * headers are supplied per call. Paths that start with a slash replace the base URL's path, while
 * paths such as json, token and tenant/... are appended to it.
 */
package network

import com.google.gson.JsonObject
import com.pelberen.sdk.models.AccessTokenResponse
import com.pelberen.sdk.models.MapJson
import com.pelberen.sdk.models.OrganizationUrlsResponse
import com.pelberen.sdk.models.RefershResponse
import com.pelberen.sdk.models.SafeWorkerStatusesResponse
import com.pelberen.sdk.models.SetMuteRequest
import com.pelberen.sdk.models.TeamForUser
import com.pelberen.sdk.models.UserTypesResponse
import com.pelberen.sdk.models.VersionModel
import com.pelberen.sdk.models.entities.TaskEntity
import com.pelberen.sdk.models.eventCollecting.EventCollectorData
import com.pelberen.sdk.models.location.HotSpotResult
import com.pelberen.sdk.models.userProfile.Account
import com.pelberen.sdk.models.userProfile.OrganizationsTaskSettings
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitApi {
    @GET("/general/version/{appName}")
    fun getVersion(@HeaderMap header: Map<String, String>, @Path("appName") appName: String): Call<VersionModel>

    /**
     * The result stays a raw Gson JsonObject instead of a typed model.
     */
    @GET("json")
    fun geocode(@Query("latlng") latlng: String, @Query("language") language: String, @Query("key") key: String): Call<JsonObject>

    /**
     * Parameter names differ from the queries they fill: addressDetails is sent as lat and
     * nameDetails as lon.
     */
    @GET("reverse.php")
    fun reverseGeocode(@Query("format") format: String, @Query("lat") addressDetails: String, @Query("lon") nameDetails: String): Call<JsonObject>

    /**
     * The path . resolves to the base URL itself, so this posts straight to whatever base URL the
     * client was built with.
     */
    @POST(".")
    fun postJson(@HeaderMap header: Map<String, String>, @Body body: JSONObject): Call<JSONObject>

    /**
     * Void responses are used where only the status code matters; no body is parsed.
     */
    @POST("/device/myDevice")
    fun registerDevice(@HeaderMap header: Map<String, String>, @Body body: JsonObject): Call<Void>

    @PUT("/{serviceType}/mute/{contactID}/")
    fun setMute(@HeaderMap header: Map<String, String>, @Path("serviceType") serviceType: String, @Path("contactID") contactID: String, @Body body: SetMuteRequest): Call<Void>

    @POST("/users/assign/{contactId}/")
    fun assignContact(@HeaderMap header: Map<String, String>, @Path("contactId") contactId: String): Call<Void>

    @PUT("/users/focus/{focusModeContactID}")
    fun setFocusMode(@HeaderMap header: Map<String, String>, @Path("focusModeContactID") focusModeContactID: String): Call<Void>

    @DELETE("/users/focus/{focusModeContactID}")
    fun deleteFocusMode(@HeaderMap header: Map<String, String>, @Path("focusModeContactID") focusModeContactID: String): Call<Void>

    /**
     * The userId segment is filled from contactId. Retrofit throws IllegalArgumentException for a
     * null path value, and that applies to every nullable path parameter here.
     */
    @GET("/team/user/{userId}")
    fun getTeamForUser(@HeaderMap header: Map<String, String>, @Path(value = "userId") contactId: String?): Call<TeamForUser>

    @GET("/groups/muted/")
    fun getMutedGroups(@HeaderMap header: Map<String, String>): Call<List<String>>

    @GET("/indoor_hotspot/org/{orgId}")
    fun getHotSpots(@HeaderMap header: Map<String, String>, @Path("orgId") orgId: String?): Call<HotSpotResult>

    @GET("/maps")
    fun getMaps(@HeaderMap header: Map<String, String>): Call<List<MapJson>>

    @GET("/organizations/{organization_id}/userTypes")
    fun getUserTypes(@HeaderMap header: Map<String, String>, @Path(value = "organization_id") organizationId: String?): Call<UserTypesResponse>

    @GET("/task/{task_id}")
    fun getTask(@HeaderMap header: Map<String, String>, @Path(value = "task_id") taskId: String): Call<TaskEntity>

    @GET("/task/draft/{user_id}")
    fun getDraftTasks(@HeaderMap header: Map<String, String>, @Path(value = "user_id") userId: String): Call<List<TaskEntity>>

    @GET("/users/getMyProfile/")
    fun getMyProfile(@HeaderMap header: Map<String, String>): Call<Account>

    /**
     * No header map is taken, and the same is true of getTenantUrls.
     */
    @GET("/tenant/org/{orgId}/")
    fun getOrganizationUrls(@Path(value = "orgId") orgID: String): Call<OrganizationUrlsResponse>

    /**
     * This path has no leading slash, so it is appended to the base URL's path, unlike the other
     * organization endpoints.
     */
    @GET("organizations/{organization_id}/incident-settings")
    fun getIncidentSettings(@HeaderMap header: Map<String, String>, @Path(value = "organization_id") organizationId: String?): Call<OrganizationsTaskSettings>

    @GET("/organizations/{orgId}/safe-worker-status")
    fun getSafeWorkerStatuses(@HeaderMap header: Map<String, String>, @Path(value = "orgId") orgID: String?): Call<SafeWorkerStatusesResponse>

    @GET("tenant/{tenantID}")
    fun getTenantUrls(@Path("tenantID") tenantID: String): Call<OrganizationUrlsResponse>

    /**
     * This form body contains grant_type=, which the redacting logger treats as a token request.
     */
    @FormUrlEncoded
    @POST("token")
    fun requestAccessToken(@HeaderMap header: Map<String, String>, @Field("grant_type") grant_type: String, @Field("username") userName: String,
        @Field("password") password: String, @Field("client_id") clientId: String, @Field("scope") scope: String,): Call<AccessTokenResponse>

    /**
     * Retrofit leaves a null clientId or refreshToken out of the form entirely.
     */
    @FormUrlEncoded
    @POST("token")
    fun refreshToken(@HeaderMap header: Map<String, String>, @Field("grant_type") grant_type: String, @Field("client_id") clientId: String?,
     @Field("refresh_token") refreshToken: String?): Call<RefershResponse>

    /**
     * Token exchange sent as form fields; a null clientId or subjectToken is left out of the body.
     * It shares its response model with refreshToken.
     */
    @FormUrlEncoded
    @POST("token")
    fun exchangeToken(
        @HeaderMap header: Map<String, String>,
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String?,
        @Field("subject_token_type") subjectTokenType: String,
        @Field("requested_token_type") requestedTokenType: String,
        @Field("subject_issuer") subjectIssuer: String,
        @Field("subject_token") subjectToken: String?,
        @Field("scope") scope: String
    ): Call<RefershResponse>

    /**
     * The array is serialized as a JSON array, so a batch of events goes in one request.
     */
    @POST("/event_reporter/")
    fun postEvents(@HeaderMap header: Map<String, String>, @Body body: Array<EventCollectorData>): Call<Void>
}
