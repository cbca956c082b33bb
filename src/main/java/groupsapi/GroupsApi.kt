/*
 * Declares Retrofit suspend endpoints for push-to-talk groups, user registration, chat history,
 * and incident or department channel lookups, each scoped by an organization path segment. Every
 * method takes its Authorization header default from ApiClient.defaults and its org default from
 * ConfigurationStore. Kotlin evaluates these defaults on each call, so a changed token or org id
 * applies to the next request. Each method returns a raw Response, so callers must check the
 * status code and body themselves.
 */
package groupsapi

import com.calvelia.nfresponder.apis.features.channels.model.ChannelDetails
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import app.net.ApiClient
import app.net.model.ChannelsResponse
import app.net.model.ChatHistoryResponse
import app.net.model.IncidentChannel
import app.net.model.RegistrationResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query

interface GroupsApi {

    @GET("organization/{org}/V2/PTT/groups")
    suspend fun getChannels(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId
    ): Response<ChannelsResponse>

    @POST("organization/{org}/V2/PTT/Users/Register")
    suspend fun register(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId
    ): Response<RegistrationResponse>

    /**
     * Pages chat history, with limit defaulting to 15. Retrofit omits a null nextCursor from the
     * query, which requests the first page; pass a cursor value to continue from that point.
     */
    @GET("organization/{org}/Chat/{groupType}/{entityId}")
    suspend fun getChatHistory(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Path("groupType") groupType: String,
        @Path("entityId") entityId: String,
        @Query("limit") limit: Int = 15,
        @Query("nextCursor") nextCursor: String? = null
    ): Response<ChatHistoryResponse>

    @GET("organization/{org}/V2/PTT/groups/incident/{incidentId}")
    suspend fun getIncidentChannelId(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Path("incidentId") incidentId: Long
    ): Response<IncidentChannel>

    /**
     * channelType fills the {channelType} segment and defaults to department, so callers fetching
     * a department channel need to pass only entityId.
     */
    @GET("organization/{org}/V2/PTT/Groups/{channelType}/{entityId}")
    suspend fun getChannelDetails(
        @Header("Authorization") authorization: String = ApiClient.defaults.authorizationHeader(),
        @Path("org") org: Long = ConfigurationStore.getInstance().orgId,
        @Path("channelType") channelType: String = "department",
        @Path("entityId") entityId: Long
    ): Response<ChannelDetails>
}
