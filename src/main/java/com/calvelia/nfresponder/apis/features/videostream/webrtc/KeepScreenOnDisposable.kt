/*
 * Clears the view's keep-screen-on flag when the owning Compose effect leaves composition.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }

}
