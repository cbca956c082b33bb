/*
 * Provides a reusable composable lambda that draws a white close icon, labelled "Close" for
 * accessibility services, for callers that take icon content as a parameter.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object WebRtcScreenComposables {
    
    val closeIconContent = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }
}
