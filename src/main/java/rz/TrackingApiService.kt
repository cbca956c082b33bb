package rz

import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponseBody
import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The visitor tracking calls of the chat's server. */
interface TrackingApiService {
    @POST("visitor/v2/{screen_name}/trigger")
    suspend fun initiateTrigger(
        @Path("screen_name") screenName: String,
        @Query("uvid") uvid: String,
    ): Response<SalesIQResponseBody<Any>>
}
