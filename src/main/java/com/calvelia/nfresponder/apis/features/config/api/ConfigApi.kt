/*
 * Declares the Retrofit call that fetches one organization's configuration bundle as a ConfigDto,
 * with query flags defaulting to true.
 */
package com.calvelia.nfresponder.apis.features.config.api

import app.config.ConfigDto
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface ConfigApi {
    /**
     * Both {org} segments receive the same org value.
     */
    @GET("User/Configurations2/json/{org}/{org}")
    suspend fun getConfigurations(
        @Header("Authorization") authorization: String,
        @Path("org") org: Long,
        @Query("OrganizationConfigurations") organizationConfigurations: Boolean = true,
        @Query("CodeTableDataItems") codeTableDataItems: Boolean = true,
        @Query("General") general: Boolean = true,
        @Query("CodeTableId") codeTableId: Int = 5
    ): ConfigDto
}
