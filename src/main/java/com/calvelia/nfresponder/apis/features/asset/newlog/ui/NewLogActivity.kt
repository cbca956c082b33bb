/*
 * Hosts the new-log Compose screen for a single asset. launch stores the asset as an intent extra,
 * and onCreate reads it back under the same key, throwing if it is absent. The activity must
 * therefore be started through launch or an equivalent intent. The screen's back callback finishes
 * the activity.
 */
package com.calvelia.nfresponder.apis.features.asset.newlog.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.calvelia.nfresponder.apis.features.asset.domain.Asset

class NewLogActivity : ComponentActivity() {

    companion object {
        fun launch(activity: Activity, asset: Asset) {
            val intent = Intent(activity, NewLogActivity::class.java).apply {
                // The key must match the one read in onCreate.
                putExtra("ASSET_EXTRA", asset)
            }
            activity.startActivity(intent)
        }
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(com.applanga.android.Applanga.v(context))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val asset =
            intent.getParcelableExtra<Asset>("ASSET_EXTRA")
                ?: throw IllegalArgumentException("Asset must be provided")
        setContent {
            NewLogScreen(asset, onBack = { finish() })
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        com.applanga.android.Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }
}
