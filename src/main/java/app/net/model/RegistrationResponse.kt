/*
 * Turns a registration reply into SDK settings. toSettingsModel first writes five address values
 * into the shared OrganizationUrls object. It then builds a new SettingsModel from the SIP fields.
 * Each call overwrites those shared values, so later readers of OrganizationUrls see whatever
 * response was converted last.
 */
package app.net.model

import com.google.gson.annotations.SerializedName
import com.pelberen.sdk.models.OrganizationUrls
import com.pelberen.sdk.models.SettingsModel
import com.pelberen.sdk.models.sip.PttType
import com.pelberen.sdk.models.sip.TransportType

/**
 * pttTypeInt and isUseRegistrar are nullable, so an explicit JSON null can reach them;
 * toSettingsModel swaps that null for a default. The ports stay strings and are passed on
 * unchanged.
 */
data class RegistrationResponse(
    @SerializedName("userName")
    val userName: String = "",
    @SerializedName("password")
    val userPassword: String = "",
    @SerializedName("liveChatSocketUrl2")
    val liveChatSocketUrl: String = "",
    @SerializedName("liveChatSocketUrl2Path")
    val path: String = "",
    @SerializedName("externalId")
    val externalUserId: String = "",
    @SerializedName("tokenEndpointUri")
    val tokenEndpointUri: String = "",
    @SerializedName("requestWbAuthUrl")
    val requestWbAuthUrl: String = "",
    @SerializedName("messagingUrl")
    val messagingUrl: String = "",
    @SerializedName("wssUrl")
    val wssUrl: String = "",
    @SerializedName("proxyDomain")
    val proxyDomain: String = "",
    @SerializedName("registerDomain")
    val registerDomain: String = "",
    @SerializedName("proxyPort")
    val proxyPort: String = "50061",
    @SerializedName("registerPort")
    val registerPort: String = "5060",
    @SerializedName("pttType")
    val pttTypeInt: Int? = PttType.DTMF.get(),
    @SerializedName("sipTransportType")
    val sipTransportTypeInt: Int = TransportType.TLS.get(),
    @SerializedName("transportPort")
    val transportPort: Short = 3,
    @SerializedName("useProxy")
    val useProxy: Boolean = true,
    @SerializedName("isUseRegistrar")
    val isUseRegistrar: Boolean? = true,
    @SerializedName("prefix")
    val prefix: String = "",
) {
    fun toSettingsModel(): SettingsModel {
        // mainUrl takes tokenEndpointUri, not a field of the same name. The qualified this is
        // needed because inside apply the bare names resolve to OrganizationUrls' own properties.
        OrganizationUrls.apply {
            mainUrl = this@RegistrationResponse.tokenEndpointUri
            requestWbAuthUrl = this@RegistrationResponse.requestWbAuthUrl
            messagingUrl = this@RegistrationResponse.messagingUrl
            wssUrl = this@RegistrationResponse.wssUrl
            proxyDomain = this@RegistrationResponse.proxyDomain
        }

        return SettingsModel().also { model ->

            model.setRegisterDomain(registerDomain)
            model.setProxyPort(proxyPort)
            model.setRegisterPort(registerPort)
            // A null pttTypeInt skips fromValue, and an unknown value makes fromValue yield null;
            // either way DTMF is used.
            model.setPttType(pttTypeInt?.let { PttType.fromValue(it) } ?: PttType.DTMF)
            // An unmatched sipTransportTypeInt falls back to TLS.
            model.setSipTransportType(TransportType.fromValue(sipTransportTypeInt) ?: TransportType.TLS)
            model.setTransportPort(transportPort)
            // A null isUseRegistrar counts as true.
            model.setUseRegistrar(isUseRegistrar ?: true)
            model.setUseProxy(useProxy)
            // VAD level display is always switched on, whatever the response holds.
            model.setDisplayVadLevel(true)
        }
    }
}
