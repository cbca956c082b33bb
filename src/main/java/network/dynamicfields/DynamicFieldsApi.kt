/*
 * Retrofit description of the dynamic-fields query endpoint, called from a coroutine with an
 * authorization header value.
 */
package network.dynamicfields

import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The org id fills every {org} segment of the path, and a null objectType leaves the ObjectType
 * query parameter out of the URL.
 */
interface DynamicFieldsApi {

    /**
     * Returns the list of dynamic field records that match the given parameters.
     */
    @GET("DynamicFields/Query/json/{org}/{org}")
    suspend fun queryFields(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("ObjectId") objectId: Long,
        @Query("TemplateId") templateId: Int,
        @Query("ObjectType") objectType: Int?
    ): List<FieldRecord>
}
