/*
 * Opens the contacts web page for the signed-in user once the fragment's view is ready. It builds
 * an https URL from the server authority in ConfigurationStore and adds the access token, locale,
 * user name and organisation id as query parameters.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.net.Uri
import android.view.View
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.utils.locale.Localisation

internal class ContactsFragment : WebViewFragment() {
    override fun onViewReady(fragmentView: View) {
        val configurationStore = ConfigurationStore.instance
        val userDetails = ConfigurationStore.instance.userDetails
        // Uri.Builder encodes each query value. The authority is inserted as already encoded.
        // "firstname" carries the first and last names joined by a space.
        val url =
            Uri.Builder()
                .scheme("https")
                .encodedAuthority(configurationStore.getServerAuthority())
                .appendPath("sos")
                .appendPath("SOSContacts.aspx")
                .appendQueryParameter("at", configurationStore.getServerDetails().accessToken)
                .appendQueryParameter("locale", Localisation.getLocaleTag())
                .appendQueryParameter(
                    "firstname",
                    userDetails.firstName + " " + userDetails.lastName
                )
                .appendQueryParameter("orgid", configurationStore.orgId.toString())
                .appendQueryParameter("cameFromMobile", "1")
                .build().toString()
        loadUrl(url)
    }
}
