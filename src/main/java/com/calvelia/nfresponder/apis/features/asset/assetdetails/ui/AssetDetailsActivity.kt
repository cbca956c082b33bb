/*
 * Shows the details of one Asset, read from a parcelable intent extra, in a Compose screen, and
 * turns the screen's navigation callbacks into activity actions: finishing, opening a zoomable
 * image, opening the reporter screen for the asset, or launching a new log. Callers should start
 * it through launch so that the extra is always set under the same key.
 */
package com.calvelia.nfresponder.apis.features.asset.assetdetails.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvelia.nfresponder.apis.features.asset.domain.Asset
import com.calvelia.nfresponder.apis.features.asset.newlog.ui.NewLogActivity
import com.calvelia.nfresponder.apis.ui.compose.screens.ZoomableImageActivity
import com.calvelia.nfresponder.apis.ui.screens.IntentHelper

class AssetDetailsActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable extra makes onCreate throw, so opening this activity without an
        // Asset crashes it instead of showing an empty screen.
        val asset = intent.getParcelableExtra<Asset>(ASSET_EXTRA)
            ?: throw IllegalArgumentException("Asset must be provided")
        setContent {
            AssetDetailsScreen(
                asset,
                onBackClicked = { finish() },
                openZoomableImageScreen = { ZoomableImageActivity.start(this, it) },
                openNewIncidentFlow = { openLinkedAssets(it) },
                openNewLogFlow = { NewLogActivity.launch(this, it) }
            )
        }

    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    /**
     * Passes only the asset id on, in a Bundle handed to the reporter screen intent, not the whole
     * Asset.
     */
    private fun openLinkedAssets(asset: Asset) {
        val bundle = Bundle().apply {
            // A null assetId is stored as -1L, so the reporter screen receives -1 rather than no
            // "AssetId" value at all.
            putLong("AssetId", asset.assetId ?: -1L)
        }
        IntentHelper.createReporterScreenIntent(this, bundle).let(::startActivity)
        // Finishing after startActivity takes this screen off the back stack, so pressing back on
        // the reporter screen does not return here.
        finish()
    }

    companion object {
        /**
         * Shared key: launch writes the extra under it and onCreate reads it back.
         */
        internal const val ASSET_EXTRA = "ASSET_EXTRA"
        fun launch(activity: Activity, asset: Asset) {
            Intent(activity, AssetDetailsActivity::class.java).apply {
                putExtra(ASSET_EXTRA, asset)
            }.let(activity::startActivity)
        }
    }
}
