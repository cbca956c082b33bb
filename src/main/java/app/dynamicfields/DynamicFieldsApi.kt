package app.dynamicfields

import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import r80.f_2
import r80.i_2
import r80.s_2
import r80.t_2

/**
 * Must be called from a coroutine; the Authorization value is sent exactly as the caller passes
 * it.
 */
interface DynamicFieldsApi {

    @f_2("DynamicFields/Query/json/{org}/{org}")
    suspend fun queryFields(
        @i_2("Authorization") authorization: String,
        @s_2("org") org: Long,
        @t_2("TemplateId") templateId: Int,
    ): List<FieldRecordDeprecated>
}
