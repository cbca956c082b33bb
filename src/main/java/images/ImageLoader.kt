package images

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileInputStream

/** Shows the chat's images with Glide, and shares or saves the files the chat received. */
object ImageLoader {

    @JvmStatic
    fun load(imageView: ImageView?, url: String?) = loadImage(imageView, url, 0f)

    @JvmStatic
    fun load(imageView: ImageView?, url: String?, cornerRadius: Int) = loadImage(imageView, url, cornerRadius.toFloat())

    /** Loads [url] into [imageView] with corners rounded by [cornerRadius] pixels. */
    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, cornerRadius: Float) {
        imageView ?: return
        var request = Glide.with(imageView).load(url)
        if (cornerRadius > 0f) request = request.apply(RequestOptions.bitmapTransform(RoundedCorners(cornerRadius.toInt())))
        request.into(imageView)
    }

    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, cornerRadius: Int) = loadImage(imageView, url, cornerRadius.toFloat())

    /**
     * Loads [model] into [imageView]: round when [isCircle], bypassing the caches when [skipCache], reporting to
     * [listener], showing [placeholder] while loading and [error] when it failed.
     */
    @JvmStatic
    fun loadImage(
        imageView: ImageView?,
        model: Any?,
        placeholder: Drawable?,
        isCircle: Boolean,
        skipCache: Boolean,
        listener: RequestListener<Drawable>?,
        error: Drawable?,
        fallback: Drawable?,
    ) {
        imageView ?: return
        var options = RequestOptions().placeholder(placeholder).error(error ?: fallback)
        if (isCircle) options = options.circleCrop()
        if (skipCache) options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        Glide.with(imageView).load(model).apply(options).listener(listener).into(imageView)
    }

    /** Offers [file] to the apps that take files of [mimeType] (or of its extension [extension]). */
    @JvmStatic
    fun share(context: Context, extension: String?, mimeType: String?, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".siqfileprovider", file)
        val type = mimeType ?: extension?.let { android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) } ?: "*/*"
        val intent = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Saves a copy of [file] as [fileName] in the device's Downloads. */
    @JvmStatic
    fun download(context: Context, mimeType: String?, fileName: String, file: File?) {
        file ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                mimeType?.let { put(MediaStore.Downloads.MIME_TYPE, it) }
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
            context.contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(file).use { it.copyTo(out) } }
        } else {
            @Suppress("DEPRECATION")
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            file.copyTo(File(folder, fileName), overwrite = true)
        }
    }
}
