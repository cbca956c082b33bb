/*
 * Image-load stage callbacks with empty defaults, so implementers override only what they need.
 */
package app.image.listener

import android.graphics.drawable.Drawable

interface ImageRequestListener {
    fun onPlaceholder(placeholder: Drawable?) {}
    fun onError(error: Drawable?) {}
    fun onSuccess(result: Drawable?) {}
}
