package com.calvelia.nfresponder.apis.ui.screens.dashboard

import android.net.Uri
import android.view.View
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.ui.screens.WebViewFragment
import com.calvelia.nfresponder.apis.utils.locale.Localisation

class MapPlaceholderFragment : WebViewFragment() {
    override fun onViewReady(fragmentView: View) {
        super.onViewReady(fragmentView)

        // Build the org's placeholder map url for the current orgid and load it in the web view.
        ConfigurationStore.instance.let { config ->
            Uri.Builder().let {
                // The configured value becomes the encoded path, so it is used as-is without
                // percent-encoding; locale and orgid follow as encoded query parameters.
                it.encodedPath(config.orgConfigs[153])

                // Tell the web app about our locale.
                it.appendQueryParameter("locale", Localisation.getLocaleTag())

                // Pass the orgid to the map url.
                it.appendQueryParameter("orgid", config.orgId.toString())
                // The finished URL carries the org path plus locale and orgid.
                it.build().toString().also { loadUrl(it) }
            }
        }
    }
}
