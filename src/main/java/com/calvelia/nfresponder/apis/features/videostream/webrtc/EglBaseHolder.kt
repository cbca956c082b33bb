/*
 * Holds one process-wide EGL instance, created lazily on first access, so every caller shares the
 * same EGL context.
 */
package com.calvelia.nfresponder.apis.features.videostream.webrtc

import org.webrtc.EglBase

object EglBaseHolder {
    val eglBase: EglBase by lazy {
        createEglBase()
    }
    
    private fun createEglBase(): EglBase {
        return EglBase.create()
    }
    
    fun getEglBaseContext(): EglBase.Context {
        return eglBase.getEglBaseContext()
    }
    
}
