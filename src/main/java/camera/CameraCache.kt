package camera

import android.content.Context

/** Deletes the photos taken into the app's photo folder. */
fun Context.clearCache() = app.camera.util.clearCache(this)
