/*
 * Gson model for configuration responses: nullable per-organization entries plus an untyped
 * general list.
 */
package app.config

import com.google.gson.annotations.SerializedName

data
class ConfigDto(
    @SerializedName("OrganizationConfigurations")
    val configurations: List<ConfigParams?>,
    @SerializedName("General")
    val general: List<*>?
)
