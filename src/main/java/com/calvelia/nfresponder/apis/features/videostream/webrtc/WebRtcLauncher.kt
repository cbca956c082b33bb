/*
 * Opens the streaming activity and passes it the WHIP endpoint and credentials as intent extras,
 * using the caller's context to start it.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import android.content.Context
import android.content.Intent

object WebRtcLauncher {
    
    fun launch(context: Context, whipUrl: String, username: String, password: String) {
        val intent = Intent(context, WebRtcStreamingActivity::class.java).apply {
            // The receiving activity can read these values back only under these exact key
            // strings.
            putExtra("extra_whip_url", whipUrl)
            putExtra("extra_username", username)
            putExtra("extra_password", password)
        }
        context.startActivity(intent)
    }
    
}
