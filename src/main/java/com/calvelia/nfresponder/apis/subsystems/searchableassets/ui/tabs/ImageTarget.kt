/*
 * Receives a Picasso load result for the asset's avatar and sets both its image and its click
 * behaviour. On success the bitmap is shown, and tapping it opens a full-size dialog. On failure a
 * rounded default contact image is shown, and taps do nothing.
 */
package com.calvelia.nfresponder.apis.subsystems.searchableassets.ui.tabs

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.calvelia.nfresponder.apis.R
import bitmap.toRoundedDrawable

internal class ImageTarget(
    private val imageView: ImageView?,
    private val fragment: AssetLookupDetailsFragment
) : Target {

    @Suppress("UNUSED_PARAMETER")
    private fun ignoreClick(v: View?) {
        // Do not pass go. Do not collect $200..
    }

    /**
     * A null bitmap shows an empty dialog; the view fills the dialog and scales the image to fit
     * inside it.
     */
    private fun showFullImage(
        fragment: AssetLookupDetailsFragment,
        bitmap: Bitmap?,
        v: View?
    ) {
        val builder = AlertDialog.Builder(fragment.activity)
        val imageView = ImageView(fragment.activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(android.graphics.Color.TRANSPARENT)

            setImageBitmap(bitmap)
        }

        // The window exists only after show(), so the transparent background is set on the shown
        // dialog.
        builder.setView(imageView)
            .show()
            .window
            ?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }

    override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
        // Reading fragment.resources throws IllegalStateException once the fragment is detached;
        // catching it makes a late failure a no-op.
        try {
            imageView?.setImageDrawable(
                R.drawable.ic_message_contact_person.run {
                    // If decoding returns null, the safe call skips rounding and the view's image
                    // is cleared.
                    BitmapFactory.decodeResource(fragment.resources, this)
                }?.toRoundedDrawable(fragment.resources))

            // Replaces any full-image listener left from an earlier successful load.
            imageView?.setOnClickListener { v: View? -> ignoreClick(v) }
        } catch (ignored: IllegalStateException) {
        }
    }

    override fun onBitmapLoaded(
        bitmap: Bitmap?,
        from: Picasso.LoadedFrom?
    ) {
        imageView?.setImageBitmap(bitmap)
        // The listener captures this bitmap, so a later load installs a new listener.
        imageView?.setOnClickListener { v: View? -> showFullImage(fragment, bitmap, v) }
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // Do not pass go. Do not collect $200..
    }
}
