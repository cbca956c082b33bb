package app.supportedversions

import r80.f_2
import r80.i_2
import r80.s_2
import version.SupportedVersions

interface SupportedVersionsApi {

    /**
     * Both path placeholders are filled from the same org value.
     */
    @f_2("MobileApp/SupportedVersions/json/{org}/{org}")
    suspend fun getSupportedVersions(
        @i_2("Authorization")
        authorization: String,
        @s_2("org")
        org: Long,
    ): SupportedVersions?
}
