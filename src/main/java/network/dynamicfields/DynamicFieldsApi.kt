package network.dynamicfields

import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import r80.f_2
import r80.i_2
import r80.s_2
import r80.t_2

/**
 * Each call carries its own authorization value; objectType may be null.
 */
interface DynamicFieldsApi {

    /**
     * Returns the list of dynamic field records that match the given parameters.
     */
    @f_2("DynamicFields/Query/json/{org}/{org}")
    suspend fun queryFields(
        @i_2("Authorization") authorization: String,
        @s_2("org") org: Long,
        @t_2("ObjectId") objectId: Long,
        @t_2("TemplateId") templateId: Int,
        @t_2("ObjectType") objectType: Int?
    ): List<FieldRecord>
}
