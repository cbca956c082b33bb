package com.calvelia.nfresponder.apis.model.mobile_user_state

import com.google.gson.annotations.SerializedName

/**
 * Класс описывающий объект который числится или состоит в подразделении.
 *
 * @property objectTypeForServer тип объекта. Техника/группа/роль, серверный int, см. [ObjectType]
 * @property iconUrl путь к иконке
 * @property objectId id объекта
 * @property objectName имя объекта
 * @property minimum минимальное количество таких объектов в составе подразделения.
 * @property maximum максимальное количество таких объектов в составе подразделения.
 */

data class UnitMember(
    @SerializedName("ObjectType") val objectTypeForServer: Int, // флаг типа объекта
    @SerializedName("IconUrl") val iconUrl: String,
    @SerializedName("ObjectId") val objectId: Int,
    @SerializedName("ObjectName") val objectName: String,
    @SerializedName("Minimum") val minimum: Int,
    @SerializedName("Maximum") val maximum: Int
) {

    /**
     * Decodes objectTypeForServer. Match on id, not ordinal: ROLE has ordinal 0 but server value
     * 1. Ids must keep matching the server's integers.
     */
    enum class ObjectType(val id: Int) {
        ROLE(1),
        GROUP(2),
        EQUIPMENT(3)
    }
}
