package com.calvelia.nfresponder.apis.ui.compose.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.ui.compose.components.ZoomableImageView

class ZoomableImageActivity : ComponentActivity() {
    override fun attachBaseContext(context: Context) {
        // The base context is swapped for what Applanga.v returns before super runs, so every later
        // resource lookup goes through that wrapped context.
        super.attachBaseContext(Applanga.v(context))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // A missing extra is passed on as an empty string, so the view never receives null.
            val imageUrl = intent.getStringExtra(IMAGE_URL_EXTRA) ?: ""

            // The view's dismiss callback closes this screen.
            ZoomableImageView(imageUrl) {
                finish()
            }
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        // Each view name is passed to Applanga.g before the default inflation runs.
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    companion object {
        private const val IMAGE_URL_EXTRA = "IMAGE_URL_EXTRA"

        /**
         * The caller is an Activity, so the intent can start in the caller's task without extra
         * flags.
         */
        fun start(activity: Activity, imageUrl: String) {
            activity.startActivity(
                Intent(activity, ZoomableImageActivity::class.java)
                    .putExtra(IMAGE_URL_EXTRA, imageUrl)
            )
        }
    }
}
