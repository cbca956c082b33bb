/*
 * Creates a MediaStore row for a new JPEG in a Pictures subfolder named after the app. It also
 * turns an image URI into Base64 text, first rotating the bitmap upright according to its EXIF
 * orientation. The URI is opened twice, once to decode the pixels and once to read the EXIF tags,
 * because each read uses up its own stream.
 */
package app.image.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.calvelia.nfresponder.apis.R
import java.io.ByteArrayOutputStream

fun createImageUri(context: Context): Uri? {
    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // The RELATIVE_PATH column is honoured by MediaStore only from API 29 onward.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/${com.applanga.android.Applanga.getString(context, R.string.app_name)}")
    }
    // Returns null when the content resolver does not create the row, and callers must handle
    // that.
    return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
}

fun encodeImageBase64(context: Context, uri: Uri): String? {
    val inputStream = context.contentResolver.openInputStream(uri)
    var bitmap = BitmapFactory.decodeStream(inputStream)
    inputStream?.close()
    // A null bitmap means the stream could not be opened or the data is not a decodable image.
    if (bitmap == null) return null

    val orientation = context.contentResolver.openInputStream(uri)
        ?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }

    // Only the three plain rotations are handled. Mirrored or transposed orientations, or a null
    // orientation when the second open fails, leave the bitmap as decoded.
    bitmap = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f)
        else -> bitmap
    }

    val byteArrayOutputStream = ByteArrayOutputStream()
    // Quality 100 re-encodes at maximum JPEG quality, and Base64.DEFAULT breaks the output into
    // lines.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
}

private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(angle) }
    // Filtering is on, for smooth resampling, and a 90 or 270 degree turn swaps the width and
    // height in the result.
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
}
