/*
 * Hosts a SurfaceView for the camera preview inside a FrameLayout and forwards its surface
 * lifecycle events to an optional SurfaceListener. The surface holder is created once during
 * construction and exposed read-only, so a camera driver can draw into it. Events arriving while
 * no listener is set are dropped.
 */
package com.calvelia.nfresponder.apis.ui.screens.camera_subapp

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

class PreviewCameraView: FrameLayout, SurfaceHolder.Callback {
    interface SurfaceListener{
        fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int)
        fun surfaceCreated(surfaceHolder: SurfaceHolder)
        fun onSurfaceDestroyed()
    }

    var holder: SurfaceHolder? = null
        private set
    var listener: SurfaceListener? = null

    /**
     * Only the XML inflation constructors exist, so the view is expected to be declared in a
     * layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        setup(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        setup(context)
    }
    private fun setup(context: Context){
        val surfaceView = SurfaceView(context)
        addView(surfaceView)
        // The view registers itself as the holder's callback, so every surface event passes
        // through the overrides below.
        holder = surfaceView.holder?.apply {
            setFormat(PixelFormat.OPAQUE)
            addCallback(this@PreviewCameraView)
            setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        }
    }
    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        listener?.surfaceChanged(surfaceHolder, format, width, height)
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        listener?.surfaceCreated(surfaceHolder)
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        // Only the event is forwarded; the listener does not receive the holder being destroyed.
        listener?.onSurfaceDestroyed()

    }
}
