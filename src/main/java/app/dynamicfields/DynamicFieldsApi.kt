/*
 * Retrofit interface that fetches field records for a template. The same org value fills both path
 * segments, TemplateId goes into the query string, and the suspend call returns the decoded list.
 */
package app.dynamicfields

import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface DynamicFieldsApi {

    @GET("DynamicFields/Query/json/{org}/{org}")
    suspend fun queryFields(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("TemplateId") templateId: Int,
    ): List<FieldRecordDeprecated>
}
