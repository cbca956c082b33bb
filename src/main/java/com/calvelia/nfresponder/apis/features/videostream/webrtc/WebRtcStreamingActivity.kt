/*
 * Shows a full-screen Compose screen for WebRTC streaming over WHIP. The view model is built from
 * three intent extras. Back press, the close callback and a finishing onDestroy all call
 * viewModel.stop. After a back press or close, stop runs again in onDestroy. Applanga wraps the
 * base context and is called with view-creation arguments before default inflation.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.applanga.android.Applanga
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import theme.AppTheme

class WebRtcStreamingActivity : ComponentActivity() {

    /**
     * All three extras are required. A missing one throws IllegalArgumentException when the view
     * model is first resolved, which happens while onCreate sets up the screen.
     */
    private fun createViewModelParams(activity: WebRtcStreamingActivity): ParametersHolder {
        val whipUrl = activity.intent.getStringExtra(EXTRA_WHIP_URL)
            ?: throw IllegalArgumentException("WHIP URL is required")
        val username = activity.intent.getStringExtra(EXTRA_USERNAME)
            ?: throw IllegalArgumentException("Username is required")
        val password = activity.intent.getStringExtra(EXTRA_PASSWORD)
            ?: throw IllegalArgumentException("Password is required")
        return parametersOf(whipUrl, username, password)
    }

    /**
     * Koin builds the view model lazily with these parameters. Because it keeps the view model
     * across recreation, the extras are read only at first creation.
     */
    private val viewModel: WebRtcStreamingViewModel by viewModel {
        createViewModelParams(this)
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(Applanga.v(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Stops the stream before closing, so a back press does not leave streaming running.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.stop()
                this@WebRtcStreamingActivity.finish()
            }
        }
        )

        // This fullscreen flag applies on every API level. On older versions the else branch below
        // replaces it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        // Lets content extend into display cutouts on the short edges.
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30+)
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Hidden bars reappear briefly when the user swipes and then hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Android 10 and below
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }


        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    // The close action stops the stream first, the same as a back press.
                    WebRtcStreamingScreen(
                        onClose ={
                            viewModel.stop()
                            finish()
                        },
                        viewModel
                    )
                }
            }
        }
    }

    override fun onCreateView(name: String?, context: Context?, attrs: AttributeSet?): View? {
        // Applanga.g gets each view's name, context and attributes before normal view creation.
        Applanga.g(name, context, attrs)
        return super.onCreateView(name, context, attrs)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The stream stops only when the activity is really finishing. A configuration change
        // recreates the activity but keeps the view model, and the stream keeps running.
        if (isFinishing) {
            viewModel.stop()
        }
    }

    /**
     * Intent keys that callers must fill in. The values are read only in createViewModelParams.
     */
    companion object {
        const val EXTRA_WHIP_URL = "extra_whip_url"
        const val EXTRA_USERNAME = "extra_username"
        const val EXTRA_PASSWORD = "extra_password"
    }
}
