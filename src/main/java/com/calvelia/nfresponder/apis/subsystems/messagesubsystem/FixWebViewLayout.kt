package com.calvelia.nfresponder.apis.subsystems.messagesubsystem

import android.webkit.WebView
import android.widget.FrameLayout
import kotlinx.coroutines.delay

private suspend fun fixWebViewLayout(webView: WebView) {
    // Reapplying the layout params after a short delay forces another layout pass.
    delay(100)
    // Fresh params on every call: width fills the parent, height wraps the loaded content.
    webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
    )
}
