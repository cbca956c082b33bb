/*
 * Fetches organization configurations, mobility code table items and general settings in one GET
 * request, then stores each parsed section in the ConfigurationStore singleton. fetchConfigs
 * returns false only when the body lacks an expected array or fails to parse. A missing
 * organization or a failed request still returns true.
 */
package com.calvelia.nfresponder.apis.model.configuration.fetchers

import android.content.Context
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.datastructs.CodeTableData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.GeneralData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import org.json.JSONException
import urls.appendQueryParams

class ConfigurationBulkFetcher {

    companion object {
        const val LOG_TAG = "ConfigurationBulkFetcher"
    }

    fun fetchConfigs(context : Context) : Boolean {
        // An orgId of zero or below skips the fetch and counts as success.
        val config = ConfigurationStore.getInstance().takeIf {ds -> ds.orgId > 0} ?: return true

        val orgConfigName   = "OrganizationConfigurations"
        val genCfgName      = "General"
        val mobiCtdName     = "CodeTableDataItems"

        val uriBuilder = ServerUrlBuilder().buildApiPath("User/Configurations2/json/#org/#org")
        // The three names serve both as query flags and as the keys of the response arrays read
        // below.
        val url  = uriBuilder.appendQueryParams("$orgConfigName=true&$mobiCtdName=true&$genCfgName=true&CodeTableId=5").toString()

        val resp = ApiClient().get(url)
        when (resp.isSuccess()) {
            true -> try {
                val mainJobj = resp.jsonBody()

                // Sections are stored in this order, so a JSON error on a later section leaves the
                // earlier ones already saved.
                config.setOrgConfigs(   context, OrgConfigData(mainJobj.getJSONArray(orgConfigName)),   andStore = true)
                config.setMobilityCtd(  context, CodeTableData().fromJson(mainJobj.getJSONArray(mobiCtdName)),    andStore = true)
                config.setGeneralCfg(   context, GeneralData().fromJson(mainJobj.getJSONArray(genCfgName)),       andStore = true)
            } catch (jsEx: JSONException){
                return false
            }
            false -> {}
        }
        return true
    }
}
