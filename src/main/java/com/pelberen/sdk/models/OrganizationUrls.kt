/*
 * Keeps the tenant's service endpoints in a process-wide singleton and mirrors them in the default
 * SharedPreferences. initialize must run first, because it sets prefs and loads any stored values.
 * saveOrganizationUrls replaces every field from a server response and then persists them all.
 * setEnvironment changes only the gateway URL. Calling either of those before initialize throws,
 * since prefs is lateinit.
 */
package com.pelberen.sdk.models

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.pelberen.sdk.R

/**
 * These are the keys under which each value is stored in the default shared preferences.
 */
const val ORG_API_GATEWAY_URL = "api_gateway_url"
const val ORG_MAIN_SERVER_URL = "main_server_url"
const val ORG_MEDIA_SERVICE_URL = "media_service_url"
const val ORG_MESSAGING_SERVER_URL = "messaging_server_url"
const val ORG_PROXY_DOMAIN = "proxy_domain"
const val ORG_REALM = "realm"
const val ORG_REQUEST_WB_AUTH_URL = "request_wb_auth_url"
const val ORG_SPEED_TEST_URL = "speed_test_url"
const val ORG_TENANT_ID = "tenant_id"
const val ORG_WSS_SERVICE_URL = "wss_service_url"

object OrganizationUrls {
    var tenantId: String? = null
    var wssUrl: String = ""
    var messagingUrl: String = ""
    var requestWbAuthUrl: String = ""
    var proxyDomain: String = ""
    var apiGatewayUrl: String = ""
    var speedTestUrl: String = ""
    var mediaServiceUrl: String = ""
    var mainUrl: String = ""
    var realm: String = ""

    /**
     * This is set only by initialize, and any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        tenantId = prefs.getString(ORG_TENANT_ID, null)
        // The !! relies on getString returning the given non-null default when the key is absent.
        mainUrl = prefs.getString(ORG_MAIN_SERVER_URL, "")!!
        requestWbAuthUrl = prefs.getString(ORG_REQUEST_WB_AUTH_URL, "")!!
        wssUrl = prefs.getString(ORG_WSS_SERVICE_URL, "")!!
        proxyDomain = prefs.getString(ORG_PROXY_DOMAIN, "")!!
        messagingUrl = prefs.getString(ORG_MESSAGING_SERVER_URL, "")!!
        mediaServiceUrl = prefs.getString(ORG_MEDIA_SERVICE_URL, "")!!
        realm = prefs.getString(ORG_REALM, "")!!
        // Unlike the other endpoints, the gateway falls back to a bundled string resource, so it
        // has a value before any response is saved.
        apiGatewayUrl = prefs.getString(
            ORG_API_GATEWAY_URL,
            context.getString(R.string.apiGatewayUrl)
        )!!
        speedTestUrl = prefs.getString(ORG_SPEED_TEST_URL, "")!!
    }

    fun saveOrganizationUrls(organizationUrlsResponse: OrganizationUrlsResponse) {
        tenantId = organizationUrlsResponse.tenantId
        realm = organizationUrlsResponse.realm ?: ""
        wssUrl = "https://" + organizationUrlsResponse.wss
        requestWbAuthUrl = "https://" + organizationUrlsResponse.auth
        messagingUrl = "https://" + organizationUrlsResponse.xmpp
        proxyDomain = organizationUrlsResponse.sip ?: ""
        mainUrl = "https://" + organizationUrlsResponse.openid
        mediaServiceUrl = "https://" + organizationUrlsResponse.media
        apiGatewayUrl = "https://" + organizationUrlsResponse.api
        speedTestUrl = "https://" + organizationUrlsResponse.speedTest

        // apply writes in the background, but the fields above are already updated, so readers in
        // this process see the new values at once.
        val editor = prefs.edit()
        editor.putString(ORG_TENANT_ID, tenantId)
        editor.putString(ORG_WSS_SERVICE_URL, wssUrl)
        editor.putString(ORG_REQUEST_WB_AUTH_URL, requestWbAuthUrl)
        editor.putString(ORG_MESSAGING_SERVER_URL, messagingUrl)
        editor.putString(ORG_PROXY_DOMAIN, proxyDomain)
        editor.putString(ORG_MAIN_SERVER_URL, mainUrl)
        editor.putString(ORG_REALM, realm)
        editor.putString(ORG_MEDIA_SERVICE_URL, mediaServiceUrl)
        editor.putString(ORG_API_GATEWAY_URL, apiGatewayUrl)
        editor.putString(ORG_SPEED_TEST_URL, speedTestUrl)
        editor.apply()
    }

    /**
     * The stored value replaces the resource default on the next initialize, until a later
     * saveOrganizationUrls overwrites it.
     */
    fun setEnvironment(url: String) {
        apiGatewayUrl = url
        val editor = prefs.edit()
        editor.putString(ORG_API_GATEWAY_URL, apiGatewayUrl)
        editor.apply()
    }
}
