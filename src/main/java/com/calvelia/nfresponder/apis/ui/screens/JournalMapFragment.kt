/*
 * Loads the local supervisor map page with the same user, organisation, locale and server query
 * parameters as the journal. It sends a smaller set of permission and configuration flags. The
 * video state is always reported as inactive, and a refresh only asks the page to reload its
 * journal.
 */
package com.calvelia.nfresponder.apis.ui.screens

import android.net.Uri
import android.view.View
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import app.json2.JsonBuilder

class JournalMapFragment : WebViewFragment() {
    /** Enum for video streaming state values. */
    enum class VideoStreamingState {
        REQUESTING_SESSION_AND_TOKEN,
        INITIALIZING_STREAMING,
        STREAMING_ACTIVE,
        STREAMING_FAILED,
        STREAMING_INACTIVE
    }

    override fun onViewReady(fragmentView: View) {
        val config = ConfigurationStore.getInstance()
        // The video button shows only when org config 78 is exactly "1".
        val videoVisible = config.orgConfigs.get(78) == "1"

        val resolver = PermissionProfileResolver()
        val configs = JsonBuilder()
            .putBoolean("isReporterPermission", resolver.isRegularReport)
            .putBoolean("isViewMessagesPermission", resolver.isViewMessagesPermission)
            .putBoolean("isSupervisorPermission", resolver.isSupervisor)
            .putBoolean("isResponderPermission", resolver.isResponder)
            .putBoolean("isDisplayVideoButton", videoVisible)
            .putNumber("videoStreamingState", VideoStreamingState.STREAMING_INACTIVE.ordinal)
            .putString("allowToEditForms", config.orgConfigs.get(95), true)
            .putString("enableVideoStreaming", config.orgConfigs.get(98), true)
            .getJson()

        val builder = Uri.Builder()
            .encodedPath(mapUrl)
            .appendQueryParameter("userId", config.getUserId().toString())
            .appendQueryParameter("orgId", config.getOrgId().toString())
            .appendQueryParameter("app_locale", Localisation.getLocaleTag())
            .appendQueryParameter("unitSystem", Localisation.getUnitSystemKey())
            .appendQueryParameter("server", config.getServerAuthority())
            .appendQueryParameter("region", config.getServerDetails().serverName)
            .appendQueryParameter("configs", configs.toString())

        loadUrl(builder.build().toString())
    }

    /**
     * This property initialiser runs when the fragment is constructed, so mapUrl is already set
     * when onViewReady reads it.
     */
    private val mapUrl: String = assetUrl("supervisor/supervisor.html")

    override fun onRefresh(reason: RefreshReason, updateHint: RefreshHint?) {
        invokeJs("RefreshJournal", null)
    }

}
