/*
 * Gson model of one organization's configuration entry; the ids are declared non-null, while
 * value, default and update details may be absent.
 */
package app.config

import com.google.gson.annotations.SerializedName

data
class ConfigParams(
    @SerializedName("OrganizationId")
    val orgId: String,
    @SerializedName("ConfigurationId")
    val configId: String,
    @SerializedName("ConfigurationValue")
    val configValue: String?,
    @SerializedName("UpdateTime")
    val updateTime: String?,
    @SerializedName("UpdateName")
    val updateName: String?,
    @SerializedName("DefaultValue")
    val defaultValue: String?
)
