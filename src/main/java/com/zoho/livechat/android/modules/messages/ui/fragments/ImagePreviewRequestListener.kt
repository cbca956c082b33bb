/*
 * Glide listener for a zoomable image preview: a failed load clears the view's image, and a
 * successful load is left to Glide.
 */
package com.zoho.livechat.android.modules.messages.ui.fragments

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zoho.livechat.android.ui.customviews.ZoomableImageView

internal class ImagePreviewRequestListener(private val view: ZoomableImageView): RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        view.setImageDrawable(null)
        // Returning true tells Glide that the failure is handled, so the target's own failure
        // handling is skipped.
        return true
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any,
        target: Target<Drawable>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // Returning false lets Glide set the drawable on the target as usual.
        return false
    }
}
